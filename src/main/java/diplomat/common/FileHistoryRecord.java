package diplomat.common;

import diplomat.model.FileCompletionStatus;

import java.util.Date;

/**
 * One file of a job history record: its names, times, state, outcome and size. Every change marks
 * the record modified, so the history store only rewrites the rows that changed.
 */
public class FileHistoryRecord implements java.io.Serializable {

    private String sequence;
    private String sourceFilename;
    private String sourcePath;
    private String destinationFilename;
    private Date startTime;
    private Date endTime;
    private EntryState fileStatus;
    private FileCompletionStatus fileCompletionStatus;
    private long sourceFileSize;
    private int numRetries;
    private boolean modified = true;

    /**
     * An empty record, filled column by column when read from the history store.
     */
    public FileHistoryRecord() {
    }

    /**
     * A record for a source file found by a job, started now.
     */
    public FileHistoryRecord(String sourceFilename, String sourcePath) {
        this.sourceFilename = sourceFilename;
        this.sourcePath = sourcePath;
        this.startTime = new Date();
    }

    public String getSequence() {
        return sequence;
    }

    public void setSequence(String sequence) {
        this.sequence = sequence;
        modified = true;
    }

    public String getSourceFilename() {
        return sourceFilename;
    }

    public void setSourceFilename(String sourceFilename) {
        this.sourceFilename = sourceFilename;
        modified = true;
    }

    public String getDestinationFilename() {
        return destinationFilename;
    }

    public void setDestinationFilename(String destinationFilename) {
        this.destinationFilename = destinationFilename;
        modified = true;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
        modified = true;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
        modified = true;
    }

    /**
     * Same as setEndTime.
     */
    public void setStopTime(Date stopTime) {
        setEndTime(stopTime);
    }

    public EntryState getFileStatus() {
        return fileStatus;
    }

    public void setFileStatus(EntryState fileStatus) {
        this.fileStatus = fileStatus;
        modified = true;
    }

    /**
     * Same as getFileStatus.
     */
    public EntryState getState() {
        return fileStatus;
    }

    /**
     * Same as setFileStatus.
     */
    public void setState(EntryState state) {
        setFileStatus(state);
    }

    public FileCompletionStatus getFileCompletionStatus() {
        return fileCompletionStatus;
    }

    public void setFileCompletionStatus(FileCompletionStatus fileCompletionStatus) {
        this.fileCompletionStatus = fileCompletionStatus;
        modified = true;
    }

    /**
     * Same as getFileCompletionStatus.
     */
    public FileCompletionStatus getStatus() {
        return fileCompletionStatus;
    }

    /**
     * Same as setFileCompletionStatus.
     */
    public void setStatus(FileCompletionStatus status) {
        setFileCompletionStatus(status);
    }

    public long getSourceFileSize() {
        return sourceFileSize;
    }

    public void setSourceFileSize(long sourceFileSize) {
        this.sourceFileSize = sourceFileSize;
        modified = true;
    }

    /**
     * Same as setSourceFileSize.
     */
    public void setSize(long size) {
        setSourceFileSize(size);
    }

    public int getNumRetries() {
        return numRetries;
    }

    public void setNumRetries(int numRetries) {
        this.numRetries = numRetries;
        modified = true;
    }

    public boolean isModified() {
        return modified;
    }

    public void markUnmodified() {
        modified = false;
    }
}
