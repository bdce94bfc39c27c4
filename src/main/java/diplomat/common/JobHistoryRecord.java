/*
 * Holds the history of a single job run as plain fields that the history store fills through the
 * setters and reads through the getters. Several setters, such as setOutcome, setFileCount and
 * setRetryTime, are second names that write the same fields as their counterparts, so either name
 * may be used. prepareForSave should be called just before a record is written, because it stamps
 * the update time and replaces a non-finite progress value. compareTo gives records a total order
 * in which null keys come first.
 */
package diplomat.common;

import diplomat.model.JobCompletionStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The history of one job run: its transaction, times, status, outcome, counts and file records.
 * Records order by sequence (the history store's zero-padded key), then by start time.
 */
public class JobHistoryRecord implements java.io.Serializable, Comparable<JobHistoryRecord> {

    /**
     * Compared as a string, so the order matches the numeric order only when every sequence has
     * the same padded width.
     */
    private String sequence;
    private Date updateTime;
    private String transactionId;
    private String schedulerName;
    private Date startTime;
    private Date endTime;
    private JobStatus jobStatus;
    private JobCompletionStatus jobCompletionStatus;
    private int filesFound;
    private int filesSuccessful;
    private int filesFailed;
    private int numAttempts;
    private Date nextAttempt;
    /**
     * May hold NaN or an infinite value until prepareForSave replaces it with 0.
     */
    private double completion;
    private Date nextScheduled;
    /**
     * Starts as an empty list, so addFileRecord works on a new record without any setup.
     */
    private List<FileHistoryRecord> fileRecords = new ArrayList<>();

    /**
     * An empty record, filled column by column when read from the history store.
     */
    public JobHistoryRecord() {
    }

    /**
     * A record for a new run of the given transaction.
     */
    public JobHistoryRecord(KeyReference transaction) {
        // Keeps only the transaction's id, not the definition itself; a null transaction throws
        // NullPointerException here.
        this.transactionId = transaction.getId();
    }

    /**
     * Stamps the update time; a progress that is not a number (no files yet) is saved as 0.
     */
    public void prepareForSave() {
        // Overwrites any time given earlier through setUpdateTime, so a saved record always shows
        // the time of its last save.
        updateTime = new Date();
        // Infinities are reset to 0 as well, so only finite progress values are saved.
        if (Double.isNaN(completion) || Double.isInfinite(completion)) {
            completion = 0;
        }
    }

    public void addFileRecord(FileHistoryRecord record) {
        fileRecords.add(record);
    }

    /**
     * Returns the live list rather than a copy, so changes made by the caller also change this
     * record.
     */
    public List<FileHistoryRecord> getFileRecords() {
        return fileRecords;
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
    }

    public Date getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Date updateTime) {
        this.updateTime = updateTime;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getSchedulerName() {
        return schedulerName;
    }

    public void setSchedulerName(String schedulerName) {
        this.schedulerName = schedulerName;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public JobStatus getJobStatus() {
        return jobStatus;
    }

    public void setJobStatus(JobStatus jobStatus) {
        this.jobStatus = jobStatus;
    }

    /**
     * Same as getJobStatus.
     */
    public JobStatus getStatus() {
        // Returns the stored object itself, the same one that getJobStatus returns.
        return jobStatus;
    }

    /**
     * Same as setJobStatus.
     */
    public void setStatus(JobStatus status) {
        this.jobStatus = status;
    }

    public JobCompletionStatus getJobCompletionStatus() {
        return jobCompletionStatus;
    }

    public void setJobCompletionStatus(JobCompletionStatus jobCompletionStatus) {
        this.jobCompletionStatus = jobCompletionStatus;
    }

    /**
     * Same as setJobCompletionStatus.
     */
    public void setOutcome(JobCompletionStatus outcome) {
        this.jobCompletionStatus = outcome;
    }

    public int getFilesFound() {
        return filesFound;
    }

    public void setFilesFound(int filesFound) {
        this.filesFound = filesFound;
    }

    /**
     * Same as setFilesFound.
     */
    public void setFileCount(int fileCount) {
        this.filesFound = fileCount;
    }

    public int getFilesSuccessful() {
        return filesSuccessful;
    }

    public void setFilesSuccessful(int filesSuccessful) {
        this.filesSuccessful = filesSuccessful;
    }

    /**
     * Same as setFilesSuccessful.
     */
    public void setSuccessCount(int successCount) {
        this.filesSuccessful = successCount;
    }

    public int getFilesFailed() {
        return filesFailed;
    }

    public void setFilesFailed(int filesFailed) {
        this.filesFailed = filesFailed;
    }

    /**
     * Same as setFilesFailed.
     */
    public void setFailureCount(int failureCount) {
        this.filesFailed = failureCount;
    }

    public int getNumAttempts() {
        return numAttempts;
    }

    public void setNumAttempts(int numAttempts) {
        this.numAttempts = numAttempts;
    }

    /**
     * Same as setNumAttempts.
     */
    public void setAttemptCount(int attemptCount) {
        this.numAttempts = attemptCount;
    }

    public Date getNextAttempt() {
        return nextAttempt;
    }

    public void setNextAttempt(Date nextAttempt) {
        this.nextAttempt = nextAttempt;
    }

    /**
     * Same as setNextAttempt.
     */
    public void setRetryTime(Date retryTime) {
        this.nextAttempt = retryTime;
    }

    public double getCompletion() {
        return completion;
    }

    public void setCompletion(double completion) {
        this.completion = completion;
    }

    /**
     * Same as setCompletion: the finished fraction, 0 to 1.
     */
    public void setProgress(double progress) {
        this.completion = progress;
    }

    public Date getNextScheduled() {
        return nextScheduled;
    }

    public void setNextScheduled(Date nextScheduled) {
        this.nextScheduled = nextScheduled;
    }

    @Override
    public int compareTo(JobHistoryRecord other) {
        // With padding, "0003" sorts before "0012" because '0' < '1' at the third character;
        // without it, "3" would sort after "12".
        int c = compare(sequence, other.sequence);
        // Start times decide the order only when the sequences are equal or both are null.
        return c != 0 ? c : compare(startTime, other.startTime);
    }

    /**
     * Orders nulls before any value and treats two nulls as equal; for example, a null sequence
     * against "0001" gives -1 without calling compareTo.
     */
    private static <T extends Comparable<T>> int compare(T a, T b) {
        if (a == null) {
            return b == null ? 0 : -1;
        }
        return b == null ? 1 : a.compareTo(b);
    }
}
