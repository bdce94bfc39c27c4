/*
 * Runs one file-transfer job from scheduling to its final history record. The constructor opens a
 * per-job log and inserts a PENDING job history record. run then waits out any start delay, builds
 * the audit record and summary, runs the pre-transfer command, scans source files with optional
 * retries, and prefills one history entry per file. Status, outcome, counters and the current file
 * entry are shared fields changed by cancel, terminate and the failure methods, and writeHistory
 * copies them into the history record. finish closes agents, runs the post-transfer command,
 * writes the audit trail, and sends mail and pages. It always saves the final history and removes
 * the job from the registry.
 */
package diplomat.server.job;

import diplomat.common.AuditRecord;
import diplomat.common.BackgroundTask;
import diplomat.common.ClientConnection;
import diplomat.common.SchedulePolicy;
import diplomat.common.DatabaseDestination;
import diplomat.common.DatabaseSpec;
import diplomat.model.DeliveryType;
import diplomat.common.DestinationType;
import diplomat.model.Direction;
import diplomat.model.EmailRecipients;
import diplomat.common.EntryState;
import diplomat.common.FeatureFlag;
import diplomat.model.FileCompletionStatus;
import diplomat.common.FileFilter;
import diplomat.common.FileFormat;
import diplomat.common.FileHistoryRecord;
import diplomat.common.FileRecord;
import diplomat.model.FileSpec;
import diplomat.common.FileSpecBase;
import diplomat.common.FtpDestination;
import diplomat.common.FtpSpec;
import diplomat.model.JobCompletionStatus;
import diplomat.common.JobHistoryRecord;
import diplomat.common.JobStatus;
import diplomat.model.JobStage;
import diplomat.common.KeyIdFormatter;
import diplomat.common.KeyReference;
import diplomat.model.NotificationRecipient;
import diplomat.common.PagingConfig;
import diplomat.model.PagingLevel;
import diplomat.common.Partner;
import diplomat.model.CryptoConfig;
import diplomat.common.ServerException;
import diplomat.server.IoUtil;
import diplomat.server.JobRegistry;
import diplomat.server.agent.AgentFactory;
import diplomat.server.agent.FileSource;
import diplomat.server.log.LogEntry;
import diplomat.server.log.Logger;
import diplomat.server.log.TransactionLog;
import diplomat.server.notification.mail.AuditFailureNotice;
import diplomat.server.notification.mail.EmailMessage;
import diplomat.server.notification.mail.EmailSender;
import diplomat.server.notification.mail.FileNotFoundNotice;
import diplomat.server.notification.mail.PageEmail;
import diplomat.server.notification.mail.SummaryRecord;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Abstract base for both directions, whose lifecycle is constructor, then run (delay, setup,
 * scan), then finish. cancel, terminate and the failure methods may change status and outcome in
 * between.
 */
public abstract class Transaction extends BackgroundTask {
	
	/**
	 * Shared manager instances fetched once per transaction; the audit manager stores the audit
	 * record at the end of finish and records file-paging results in sendPage.
	 */
	diplomat.server.managers.AuditTrailManager auditManager =
		diplomat.server.managers.AuditTrailManager.getInstance();
	
	diplomat.server.managers.ConfigManager configManager =
		diplomat.server.managers.ConfigManager.getInstance();
	
	/**
	 * Receives the insert from the constructor and every later update from writeHistory.
	 */
	JobHistoryManager historyManager =
		JobHistoryManager.getInstance();
	
	/**
	 * Used here only for license and feature checks: preview license in run, and the paging,
	 * audit, audit-critical and business-user email flags.
	 */
	diplomat.server.managers.CacheManager featureManager =
		diplomat.server.managers.CacheManager.getInstance();

	diplomat.server.store.MailStore store;
	/**
	 * Owning scheduler; the retry loop in run stops once it reports shutdown, and its toString is
	 * stored as the scheduler name in history.
	 */
	diplomat.server.scheduler.TransactionScheduler host;
	
	// Fields from encapsulating job definition
	KeyReference definition;
	/**
	 * Copied from the definition at the start of run and null before then, so populateAuditRecord,
	 * getDestination and hasDatabaseDestination must only be used after run has reached that
	 * point.
	 */
	Partner sourceSpec;
	Partner destSpec;
	SchedulePolicy connection;

	/**
	 * True when the definition enables none of encryption, compression, decompression, signing or
	 * verification.
	 */
	boolean localOnly;
	/**
	 * Only when this is false, no file spec is given and the connection does not disable retries
	 * does run repeat a failed or empty source scan; otherwise the first scan result is final.
	 */
	boolean retryAllowed;
	FileSpec fileSpec;
	/**
	 * Minutes run sleeps before starting work; zero or less skips the delay.
	 */
	int delayMinutes;
	/**
	 * Assigned from the config manager inside populateAuditRecord; pageIfNeeded and sendPage read
	 * it without a null check, so paging depends on run having built the audit record.
	 */
	PagingConfig pagingConfig;
	
	// Fields related to job execution control	
	JobStatus jobStatus;
	/**
	 * Starts as SUCCESSFUL; failure, cancel, terminate, not-found and warning handling move it
	 * away, and finish derives the end message, post-command decision, recipients and pages from
	 * its final value.
	 */
	JobCompletionStatus outcome;
	String statusMessage;
	/**
	 * Non-fatal messages collected by addWarning; finish promotes a successful outcome to WARNING
	 * when this list is not empty and copies every entry into the summary.
	 */
	List warnings;
	Date startTime;
	/**
	 * Null until the job ends; syncHistoryRecord copies it, so history shows no end time for a job
	 * still in progress.
	 */
	Date endTime = null;
	
	// Fields related to job history & logging
	JobHistoryRecord jobRecord = null;
	/**
	 * Set by a final history write; after that getJobRecord stops resyncing and returns the record
	 * as saved.
	 */
	boolean recordSaved = false;
	/**
	 * Entry for the file in transfer. addWarning, updateCounts, isFinished and markStepFailed
	 * dereference it without a null check, so it must be set before they run; cancel, terminate,
	 * abortJob and failJob check it first.
	 */
	FileHistoryRecord currentEntry;
	/**
	 * Status text that updateCounts copies into historyEntry; cancel, terminate and the failure
	 * methods overwrite it with their reason.
	 */
	String currentStatus;
	/**
	 * Created in run; recordFailure, failWithPrefix and finish write into it and would fail if
	 * called before run created it.
	 */
	SummaryRecord summary;
	/**
	 * Per-job log file; stays null when the constructor cannot create it, and then every log
	 * method writes only through the general Logger.
	 */
	TransactionLog logWriter = null;
	
	// Fields related to audit trail
	AuditRecord auditRecord;
	/**
	 * Audit-side record of the current file; updateCounts copies the current entry's status and
	 * text into it and appends it to the audit record.
	 */
	FileRecord historyEntry;
	
	// Batch (multiple file) jobs 
	List sourceFiles = new ArrayList<>();
	SourceFile currentFile;
	/**
	 * fileCount is fixed once a scan succeeds; success and failure counts grow in updateCounts and
	 * drive the progress ratio when sizes are unknown.
	 */
	int fileCount = 0;
	int successCount = 0;
	int failureCount = 0;

	// Byte counts
	long totalSize = 0L;
	long bytesTransferred = 0L;
	
	// Fields related to retry processing
	int attemptCount = 0;
	/**
	 * Non-null only while the retry loop sleeps, so the history record shows when the next scan is
	 * due.
	 */
	Date retryUntil = null;	
	
	/**
	 * Prepended to the reason by failWithPrefix when the reason is added to the summary details.
	 */
	String logPrefix;
	
	
	// Fields related to agents
	PagingPhase pagingPhase = null;
	diplomat.server.agent.Agent sourceAgent;
	diplomat.server.agent.Agent destinationAgent;
	
	// Related objects (interns)
	StartPhase startPhase = null;
	DeliveryPhase deliveryPhase = null;
	FileScanner fileScanner;
	
	/**
	 * Reset by run; finish skips all end-of-job work while it is true but still runs its finally
	 * block.
	 */
	boolean ended;
	
	/**
	 * Static, so it applies to each TransactionLog created afterwards; changing it does not affect
	 * logs already open.
	 */
	static boolean verbose = true;
	/**
	 * Set only by abortWithError, the one difference from fail, which otherwise takes the same
	 * abortJob path.
	 */
	boolean aborted = false;
	/**
	 * Cached by getKey so the random suffix is chosen once per job.
	 */
	String key = null;
	
	/**
	 * Runs when the job is scheduled, before run: status is PENDING and the history record is
	 * inserted at once so the job appears in history while it waits.
	 */
	Transaction(diplomat.server.scheduler.TransactionScheduler host,
			    KeyReference definition, boolean retryAllowed, FileSpec fileSpec, int delay) {
		
		this.host = host;
		this.definition = definition;
		this.retryAllowed = retryAllowed;
		this.fileSpec = fileSpec;
		this.delayMinutes = delay;
		jobStatus = new JobStatus(JobStatus.PENDING);
		outcome = JobCompletionStatus.SUCCESSFUL;
		statusMessage = "";
		warnings = new ArrayList<>();
		
		try {
			logWriter = new TransactionLog(definition, verbose);
		}
		catch (IOException e) {
			// logWriter is still null at this point, so this error reaches only the general
			// Logger.
			logError("Error creating transaction log", e); 
		}
		
		jobRecord = new JobHistoryRecord(definition);
		jobRecord.setStartTime(new Date());
		// fileCount and totalSize are still 0 here, so the progress computed for this first sync
		// is 0.0 / 0.0, which in double arithmetic is NaN rather than an exception.
		syncHistoryRecord(false);
		
		// A failed insert is only logged; the job still runs and later changes go through
		// writeHistory updates.
		try {
			historyManager.insert(jobRecord);
		} catch (ServerException e) {
			logFailure("Error inserting job history record", e);
		}
	}
	
	/**
	 * @return a new inbound or outbound transaction for a given job definition
	 */
	public static Transaction create(diplomat.server.scheduler.TransactionScheduler host,
			                    KeyReference definition, boolean retryAllowed, FileSpec fileSpec, int delay) {  
		// Any direction other than INBOUND yields an outbound transaction.
		if (definition.getDirection() == Direction.INBOUND)
			return new InboundTransaction(host, definition, retryAllowed, fileSpec, delay);

		return new OutboundTransaction(host, definition, retryAllowed, fileSpec, delay);
	}

	@Override
	public String getKey() {
		// Builds the key lazily as the job name followed by a random number from 0 to 999998
		// passed through KeyIdFormatter with arguments 6, false, true; later calls return the same
		// string.
		if (key == null) {
			Random r = new Random();
			int seedNum = r.nextInt(999999);
			key = definition.getName() + KeyIdFormatter.format(seedNum, 6, false, true);
		}
		return key;
	}

	@Override
	public int getPriority() {
		return 2;
	}
	
	/**
	 * Transaction jobs do not perform any initialization, but leave this
	 * method here as a place holder.
	 */
	@Override
	public void onBegin() {
		// do nothing
	}
	
	/**
	 * Executes the job.
	 */
	@Override
	public void run() {
		
		// The start time taken here replaces the constructor's in the history record, so the
		// recorded start includes the delay below but not the wait before run was called.
		startTime = new Date();
		ended = false;
		
		jobRecord.setStartTime(startTime);
		logInfo("Begins execution");
		
		// Example: delayMinutes 5 sleeps 5 * 60 * 1000 = 300000 ms. An interrupt only ends the
		// sleep early; the job then proceeds to RUNNING as usual.
		if (delayMinutes > 0) {
			logInfo("Delaying for " + Integer.toString(delayMinutes) + " + minutes");
			jobStatus = new JobStatus(JobStatus.DELAYING);
			writeHistory(false, 0);
			
			try {Thread.sleep(delayMinutes * 60 * 1000L);} //one min = 60000 millis
			catch (InterruptedException e) {}
		}
		
		// Stage LOGGING with status RUNNING makes isActivePhase true, which the scan and retry
		// steps below require.
		jobStatus = new JobStatus(JobStatus.RUNNING);
		jobStatus.setStage(new JobStage(JobStage.LOGGING));
		writeHistory(false, 1);
		
		// Get the store, although we won't use it in this method
		store = IoUtil.getStore();
		
		// Initialize agent object references to null
		sourceAgent = null;
		destinationAgent = null;
		
		// Cache contributing objects from the job definition
		sourceSpec = definition.getSourcePartner();
		destSpec = definition.getDestinationPartner();
		connection = definition.getConnection();
		
		// populateAuditRecord also loads pagingConfig, so paging later in finish depends on this
		// call.
		auditRecord = new AuditRecord(startTime, definition);
		
		populateAuditRecord();
		summary = new SummaryRecord(definition);

		localOnly = !(definition.isEncryptionEnabled() || definition.isCompressionEnabled() || definition.isDecompressionEnabled() || 
				definition.isSigningEnabled() || definition.isVerificationEnabled());
		
		logInfo(definition.getDirection().toString() + " job started");
		
		// The phases are created before the license check so finish can use deliveryPhase and
		// pagingPhase on every path.
		startPhase = new StartPhase(this);
		deliveryPhase = new DeliveryPhase(this);
		pagingPhase = new PagingPhase(this);

		// Begin scanning source files, unless suppressed by a preview license
		if (featureManager.isPreviewLicense()) {
			jobStatus = new JobStatus(JobStatus.COMPLETE);
			outcome = JobCompletionStatus.PREVIEW_LICENSE;
			statusMessage = "Transaction " + definition.getName() + 
			                     " not run because of " + "preview license";
			
		}
		else {
			// The pre-transfer command runs first; if status or stage changes during it,
			// isActivePhase turns false and scanning is skipped.
			deliveryPhase.runPreCommand();
	
			if (isActivePhase()) {
				fileScanner = new FileScanner(this);
				jobStatus.setStage(new JobStage(JobStage.SOURCE_FILE_SCANNING));
				
				// Scan source files the first time out
				String scanMessage = scanSourceFiles();
				attemptCount = 1;
				String status;
				
				// Checked again because cancel, terminate or a failure during the scan changes
				// status, and then no retry or file setup happens.
				if (isActivePhase()) {
					// A null message with at least one file counts as success; otherwise the retry
					// loop or handleNoSources decides the outcome.
					if (scanMessage == null && sourceFiles.size() > 0) {
						logInfo(sourceFiles.size() + " source files found");
					}
					else if (!retryAllowed && fileSpec == null && !connection.isRetryDisabled()) {
						
						// Execute the retry loop
						int retryCount = 0;
						// The loop stops on cancel or terminate, scheduler shutdown, a usable
						// scan, or when the count runs out. retryCount is post-incremented: with a
						// retry count of 3 the checks see 0, 1 and 2 (continue) and then 3 (stop),
						// so at most 3 retries and 4 scans in all, and notifyFileNotFound receives
						// 1, 2, 3.
						while (isActivePhase() && !host.isShuttingDown() && 
								retryCount++ < connection.getRetryCount() &&
								(scanMessage != null || sourceFiles.size() == 0)) {
	
							if (connection.isNotifyOnRetry()) {
								notifyFileNotFound(retryCount); 
							}
							
							// attemptCount still holds the number of the scan that just failed, so
							// the first retry message says attempt # 1.
							status = "A valid source file list was not found on attempt # " + 
										Integer.toString(attemptCount) + " - will retry in " +
										Integer.toString(connection.getRetryInterval()) + " minutes";
							
							logInfo(status);
							
							try {
								jobStatus.setStage(new JobStage(JobStage.WAITING_TO_RETRY));
								
								// Record retry time in history record
								long now = new Date().getTime();
								// Example: a 10-minute interval sleeps 600000 ms, and retryUntil
								// is set to now plus that and written to history before sleeping.
								long delay = connection.getRetryInterval() * 60 * 1000L; //one min = 60000 millis
								retryUntil = new Date(now + delay);
								writeHistory(false, 2);
								
								// An interrupt skips the next assignment and is ignored by the
								// catch, so the loop continues to the rescan check.
								Thread.sleep(delay);
								retryUntil = null;
								
							}
	
							catch (InterruptedException e) {
							}
							
							// Skipped when the job was stopped during the wait; otherwise the
							// previous scanner's agent is closed and a new scanner is built so
							// each retry scans with a fresh one.
							if (isActivePhase() && !host.isShuttingDown()) {
								jobStatus.setStage(new JobStage(JobStage.LOGGING));
								IoUtil.close(fileScanner.getAgent());
								fileScanner = new FileScanner(this);
								jobStatus.setStage(new JobStage(JobStage.SOURCE_FILE_SCANNING));
								scanMessage = scanSourceFiles();
								attemptCount++;
							}
						} // retry loop
	
						// Retries ran out or were stopped: an empty list still goes to
						// handleNoSources with the last scan message.
						if (isActivePhase()) {
							if (sourceFiles.size() == 0) {
								handleNoSources(scanMessage);
							}
							else {
								logInfo(sourceFiles.size() + " source files found");
							}
						}
	
					} // retry required
					else {
						// Reached without retries when the first scan failed or found nothing;
						// scanMessage is null when the scan succeeded but every filter matched no
						// files.
						handleNoSources(scanMessage);
					}
					
					// Recorded in the audit record whether or not files were found.
					auditRecord.setAttemptCount(attemptCount);
	
					// Handle multiple file jobs by prepopulating the 
					// job record with file records representing the source files found
					if (isActivePhase() && sourceFiles.size() > 0) {
						fileCount = sourceFiles.size();
						successCount = 0;
						failureCount = 0;
						totalSize = 0;
						
						Iterator i = sourceFiles.iterator();
						SourceFile source = null;
						FileHistoryRecord file = null;
						
						// Example: sizes 100 and 200 give totalSize 300; sizes 100 and -1 stop the
						// loop with totalSize -1.
						while (i.hasNext()) {
							source = (SourceFile) i.next();
							if (source.getSize() < 0) {
								totalSize = -1;
								break;
							}
							totalSize += source.getSize();
						}
						
						// Reset only when sizes are known; with -1 computeSuccessRatio ignores the
						// byte counter.
						if (totalSize > -1) bytesTransferred = 0;
	
						i = sourceFiles.iterator();
						
						// One ACTIVE history entry per source file in scan order, so history lists
						// every file before any transfer starts.
						while (i.hasNext()) {
							source = (SourceFile) i.next();
							file = new FileHistoryRecord(source.getName(), source.getPath());
							file.setState(new EntryState(EntryState.ACTIVE));
							file.setSize(source.getSize());
							jobRecord.addFileRecord(file);
						}
						
						// Stage TRANSFERRING turns isActivePhase false from here on while
						// isRunning stays true.
						jobStatus.setStage(new JobStage(JobStage.TRANSFERRING));
						writeHistory(false, 10);
					}
				}
	
				// Currently associate the source (inbound) agent with the container
				sourceAgent = fileScanner.getAgent();
				
				// When the job is no longer RUNNING (failed, not found, cancelled, terminated) the
				// source agent is closed right away.
				if (!isRunning()) IoUtil.close(sourceAgent);
				
				// The summary lists whatever the last scan left, which is empty after a
				// required-filter mismatch because scanSourceFiles clears the list.
				Iterator iter = sourceFiles.iterator();
				while (iter.hasNext()) {
					summary.addSourceFile((SourceFile) iter.next());
				}
			}
		}
	}

	public static void setVerbose(boolean v) {
		verbose = v;
	}

  /**
   * Adds the agent's file to the paging phase; agents without a file source are skipped.
   * pagingPhase is null until run creates it.
   */
  public void addDebugLog(diplomat.server.agent.Agent agent) {
    FileSource fs = agent.getFileSource();
    if(fs != null) {
      pagingPhase.addEntry(fs.getFile());
    }
  }

  /**
	 * @param endNow	forces the transaction to end immediately unless 
	 *                  some shutdown task still needs to be executed 
	 */
	public void cancel(boolean endNow) {
		
		// A cancel is ignored once the job is cancelling, terminating or complete, so it can never
		// replace a terminate.
		if (jobStatus.equals(JobStatus.CANCELLING)) {
			logInfo("Attempt to cancel job when it is already cancelling");
			return;
		}

		if (jobStatus.equals(JobStatus.TERMINATING)) {
			logInfo("Attempt to cancel job when it is already terminating");
			return;
		}

		if (jobStatus.equals(JobStatus.COMPLETE)) {
			logInfo("Attempt to cancel job when it is already done");
			return;
		}

		// Set before the status change so finish reports the job as cancelled and skips the
		// post-transfer command.
		outcome = JobCompletionStatus.CANCELLED;
		statusMessage = "Cancelled";

		boolean writeFlag = false;

		// endNow marks the job COMPLETE and makes the history write below final, which stores the
		// end time and sets recordSaved.
		if (endNow) {
			// Unconditionally terminate the job and all phases
			jobStatus = new JobStatus(JobStatus.COMPLETE);
			logInfo("Job ended");
			jobRecord.setEndTime(new Date());
			endTime = new Date();
			writeFlag = true;
		}
		else {
			// Otherwise CANCELLING turns isRunning and isActivePhase false so the running code
			// winds down; a current file entry is marked FAILED.
			jobStatus = new JobStatus(JobStatus.CANCELLING);

			if (currentEntry != null) {
				FileCompletionStatus stat = new FileCompletionStatus(FileCompletionStatus.FAILED);
				currentEntry.setStatus(stat);
				
				currentStatus = "Cancelled";
				if (endNow) currentEntry.setStopTime(new Date());
			}
		}

		// The reason code is passed through to the history manager unchanged.
		writeHistory(writeFlag, 8);
	}

	/**
	 * Example: location "destination", agent sizes 1000 and 1024 and a BINARY format give
	 * "Difference between destination file size (1000) and expected file size (1024) exceeds
	 * binary threshold".
	 */
	public String buildSizeMismatchMessage(String location,
			diplomat.server.agent.Agent agent) {

		// Any file format other than BINARY is reported as ascii.
		String fileType = (definition.getFileFormat() == diplomat.common.FileFormat.BINARY) ? 
				"binary" : "ascii";
		
		String msg = "Difference between " + location + " file size and expected file size " +
		             "exceeds " + fileType + " threshold";
		
		msg = "Difference between " + location + 
              " file size (" + Long.toString(agent.getFileSize()) + ") and expected file size (" + 
              Long.toString(agent.getExpectedSize()) + ") exceeds " +
              fileType + " threshold";
		
		return msg;
	}
	
	public AuditRecord getAuditRecord() {
		return auditRecord;
	}

	public FileRecord getHistoryEntry() {
		return historyEntry;
	}

	public JobHistoryRecord getJobRecord() {
		
		// Until the final save, each call copies the live fields first, so callers see current
		// progress; afterwards the saved record is returned as is.
		if (!recordSaved) {
			syncHistoryRecord(false);
		}
		
		return jobRecord;
	}

	public AuditRecord getAuditTrail() {
		return auditRecord;
	}

	public SummaryRecord getReport() {
		return summary;
	}

	public JobStatus getStatus() {
		return jobStatus;
	}

	public JobCompletionStatus getOutcome() {
		return outcome;
	}

	/**
	 * Reconnects when there is no agent or the previous one is disconnected. The debug log entry is
	 * added even if connect throws, and the exception still propagates.
	 */
	public diplomat.server.agent.Agent getDestination() throws IOException {
		
		// Uses destSpec cached by run and the definition's overwrite flag when a new agent is
		// built.
		if (destinationAgent == null || !destinationAgent.isConnected()) {
			destinationAgent = AgentFactory.createAgent(this, destSpec.getEndpoint(), DestinationType.DESTINATION, definition.isOverwrite());
			try {
				destinationAgent.connect();
			} finally {
				addDebugLog(destinationAgent);
			}
		}
		
		return destinationAgent;
	}

	public String getReportText() {
		String reportText;
		
		// Empty text before run has built the summary.
		if (summary == null) {
			reportText = "";
		}
		else {
			reportText = summary.getText(); 
		}
		
		return reportText;
	}
	
	public KeyReference getDefinition() {
		return definition;
	}
	
	public PagingPhase getPagingPhase() {
		return pagingPhase;
	}
	
	public boolean hasDatabaseDestination() {
		// Needs destSpec from run; true only when the destination endpoint object is a
		// DatabaseDestination.
		return destSpec.getEndpoint() instanceof DatabaseDestination;
	}
    
    public void recordError(String msg) {
        // Same as recordFailure without a cause: the text is logged at message level and added to
        // the summary unchanged.
        recordFailure(msg, null);
    }
    
    public void recordFailure(String msg, Throwable reason) {
    	
    	// With a cause the summary gets the text joined to the cause message, e.g. "Upload failed"
    	// with cause message "timeout" becomes "Upload failed - timeout".
    	if (reason == null) {
    		logMessage(msg);
    		summary.addError(msg);
    	}
    	else {
    		logFailure(msg, reason);
    		msg = msg + " - " + reason.getMessage();
    		summary.addError(msg);
    	}
    }

	public void setStatus(JobStatus status) {
		// Replaces the status with no checks; isRunning and isActivePhase read it, so this alone
		// can stop scanning or retries.
		jobStatus = status;
	}

	public void addWarning(String msg) {
		// Requires currentEntry; the file is marked FINISHED, which updateCounts counts as a
		// failure because only SUCCESSFUL counts as success, and finish later turns a successful
		// outcome into WARNING.
		logMessage(msg);
		warnings.add(msg);
		currentEntry.setStatus(new FileCompletionStatus(FileCompletionStatus.FINISHED));
		currentStatus = msg;
	}

	public void terminate(boolean endNow) {
		
		// Unlike cancel, a CANCELLING job is not rejected here, so terminate can escalate a
		// pending cancel.
		if (jobStatus.equals(JobStatus.TERMINATING)) {
			logInfo("Attempt to terminate job when it is already terminating");
			return;
		}
		if (jobStatus.equals(JobStatus.COMPLETE)) {
			logInfo("Attempt to terminate job when it is already done");
			return;
		}
		
		outcome = JobCompletionStatus.TERMINATED;
		statusMessage = "Terminated";
		
		boolean writeFlag = false;

		// endNow completes at once without setting jobRecord's end time directly; the final write
		// copies endTime through syncHistoryRecord instead.
		if (endNow) {
			// Unconditionally terminate the job and all phases
			jobStatus = new JobStatus(JobStatus.COMPLETE);
			logInfo("Job ended");
			endTime = new Date();
			writeFlag = true;
		}
		else {
			jobStatus = new JobStatus(JobStatus.TERMINATING);

			if (currentEntry != null) {
				FileCompletionStatus stat = new FileCompletionStatus(FileCompletionStatus.FAILED);
				currentEntry.setStatus(stat);
				currentStatus = "Terminated";
			}
		}
		
		writeHistory(writeFlag, 9);
	}

	public void abortWithError(String message) {
		// Sets the aborted flag, then takes the same path as fail: outcome becomes ERROR unless a
		// serious outcome is already set, while jobStatus stays as it is.
		aborted = true;
		abortJob(message, null);
	}
	
	public void fail(String message) {
		abortJob(message, null);
	}
	
	// Copies the state of the transaction into its job history record
	private void syncHistoryRecord(boolean isFinal) {
		// Locking on the record keeps concurrent syncs, such as getJobRecord from another thread
		// and the job thread's writeHistory, from interleaving their field copies.
		synchronized (jobRecord) {
			jobRecord.setEndTime(endTime);
			jobRecord.setStatus(jobStatus);
			jobRecord.setOutcome(outcome);
			// Progress is a fraction from computeSuccessRatio, by bytes when sizes are known and
			// by file counts otherwise.
			jobRecord.setProgress(computeSuccessRatio());
			jobRecord.setFileCount(fileCount);
			jobRecord.setSuccessCount(successCount);
			jobRecord.setFailureCount(failureCount);
			
			jobRecord.setAttemptCount(attemptCount);
			jobRecord.setRetryTime(retryUntil);
			jobRecord.setSchedulerName(host.toString());

			// Only a final sync sets the flag, which also freezes getJobRecord's view.
			if (isFinal) recordSaved = true;
		}
	}

	public void writeHistory(boolean isFinal, int reason) {
		
		// The record is synced before the update so the history manager always receives current
		// status, counts and times.
		syncHistoryRecord(isFinal);

		try {
			// A failure in the history manager is only logged and never stops the job.
			historyManager.update(jobRecord, isFinal, reason);
		}
		catch(ServerException e) {
			logFailure("Error writing job history record", e);
		}
	}

	public void logDebug(String msg) {
		// Each log method prefixes the job name and copies the returned entry to the per-job log
		// only when Logger returns one and the log file exists.
		LogEntry entry = Logger.debug("Transaction \"" + definition.getName() + 
				"\": " + msg);

		if (entry != null && logWriter != null) logWriter.write(entry);
	}

	public void logException(String msg, Throwable e) {
		LogEntry entry = Logger.exception("Transaction \"" + definition.getName() +
					"\": " + msg, e);

		if (entry != null && logWriter != null) logWriter.write(entry);
	}

	public void logConfig(String msg) {
		LogEntry entry = Logger.config("Transaction \"" + definition.getName() +
					"\": " + msg);

		if (entry != null && logWriter != null) logWriter.write(entry);
	}

	public void logError(String msg, Throwable e) {
		LogEntry entry = Logger.error("Transaction \"" + definition.getName() +
					"\": " + msg, e);

		if (entry != null && logWriter != null) logWriter.write(entry);
	}

	public void logSevere(String msg) {
		LogEntry entry = Logger.severe("Transaction \"" + definition.getName() + 
				 "\": " + msg);

		if (entry != null && logWriter != null) logWriter.write(entry);
	}

	public void logTrace(String msg) {
		// Trace output goes only to the general Logger, never to the per-job log.
		Logger.trace("Transaction \"" + definition.getName() + 
					"\": " + msg);
	}

	public void logInfo(String msg) {
		LogEntry entry = Logger.info("Transaction \"" + definition.getName() + 
					"\": " + msg);

		if (entry != null && logWriter != null)
			logWriter.write(entry);
	}

	public void logWarn(String msg) {
		LogEntry entry = Logger.warn("Transaction \"" + definition.getName() +
					"\": " + msg);

		if (entry != null && logWriter != null) logWriter.write(entry);
	}

	public void logFailure(String msg, Throwable thrown) {
		LogEntry entry = Logger.failure("Transaction \"" + definition.getName() + 
					"\": " + msg, thrown);

		if (entry != null && logWriter != null)
			logWriter.write(entry);
	}

	public void logMessage(String msg) {
		LogEntry entry = Logger.message("Transaction \"" + definition.getName() + 
					"\": " + msg);

		if (entry != null && logWriter != null)
			logWriter.write(entry);
	}

	/**
	 * Finishes processing of a transaction after it completes or terminates.  This
	 * method is intended to enforce uniformity in the handling of end of job processing
	 * regardless of the method used to end the job.  It also handles errors that may
	 * occur, and writes the final history record and any necessary email traffic.
	 */
	void finish() {
		try {
			if (!ended) {
				logInfo("Beginning end-of-job processing");
				// Agents are closed before the post-transfer command runs.
				releaseResources();
				
				// pagingPhase is null only when run never reached its creation.
				if (pagingPhase != null) pagingPhase.complete();
				// Every history entry not yet COMPLETE is closed before the outcome is reported.
				markFilesDelivered();

				// Execute post-transfer command, depending on job outcome 
				if (outcome != JobCompletionStatus.CANCELLED && 
					outcome != JobCompletionStatus.TERMINATED &&
					outcome != JobCompletionStatus.PREVIEW_LICENSE &&
					outcome != JobCompletionStatus.FILE_NOT_FOUND &&
					(definition.getPostTransferCommand().isRunOnFailure() ||
					 outcome == JobCompletionStatus.SUCCESSFUL)) {
					
					if (outcome != JobCompletionStatus.SUCCESSFUL) {
						summary.addNote(
						        "Post-transfer command executed despite file transfer job failure.");
					} 
					deliveryPhase.runPostCommand();
				}
	
				String endMessage = null;
				// Outcomes are checked in order; SUCCESSFUL, WARNING and any other outcome not
				// listed fall into the final branch.
				if (outcome == JobCompletionStatus.ERROR) {
					endMessage = "Transaction terminated with an error";
				}
				else if (outcome == JobCompletionStatus.CRITICAL) {
					endMessage = "Transaction terminated with a critical error";
				}
				else if (outcome == JobCompletionStatus.CANCELLED) {
					endMessage = "Transaction was cancelled";
				}
				else if (outcome == JobCompletionStatus.TERMINATED) {
					endMessage = "Transaction was terminated";
				}
				else if (outcome == JobCompletionStatus.FILE_NOT_FOUND) {
					endMessage = "Transaction terminated because no source files were found";
				}
				else if (outcome == JobCompletionStatus.REQUIRED_FILE_NOT_FOUND) {
					endMessage = "Transaction terminated because a required file " +
					             "was not found: " + statusMessage;
				}
				else if (outcome == JobCompletionStatus.PREVIEW_LICENSE) {
					endMessage = "Transaction not run because of preview license";
				}
				else {
					endMessage = "Transaction terminated successfully";
	
					// Example: warnings "Size differs" and "Late file" give outcome WARNING and
					// status message "Size differs\nSee complete list of non-fatal errors below.";
					// both warnings then go to the summary.
					if (warnings.size() > 0) {
						outcome = JobCompletionStatus.WARNING;
						
						StringBuffer s = new StringBuffer((String) warnings.get(0));
						
						s.append("\nSee complete list of non-fatal errors below.");
						
						endMessage += " but generated a warning:\n" + s.toString();
						statusMessage = s.toString();
					}
				}
				
				if (endMessage != null) {
					logInfo(endMessage);
				}
				
				Iterator iter = warnings.iterator();
	
				while (iter.hasNext()) summary.addError((String) iter.next());
	
				// The end time is taken after the outcome is settled but before any audit write,
				// which may still change the outcome.
				endTime = new Date();

				summary.setOutcome(outcome);
				summary.setStatusMessage(statusMessage);
				summary.setEndTime(endTime);
				
				// Both not-found outcomes skip the audit record, notifications, pages and the
				// summary log entry; only the finally block runs for them.
				if (outcome != JobCompletionStatus.FILE_NOT_FOUND && 
						outcome != JobCompletionStatus.REQUIRED_FILE_NOT_FOUND) {
	
					ServerException auditError = null;
					
					summary.setNotificationSubject(definition.getNotificationSettings().getSubject());
					summary.setNotificationText(definition.getNotificationSettings().getMessage());
	
					// Audit records are written only when auditing is enabled in configuration and
					// the audit feature is licensed.
					if (configManager.getAuditSettings().isEnabled() && featureManager.isFeatureEnabled(FeatureFlag.AUDIT_TRAIL)) {
						// Note: There may be one or more errors which influence this block.
						// If configured to do so, log them to the general log, compose an email
						// message to that effect, and make an entry in the summary record as well.
						auditRecord.setEndTime(endTime);
						auditRecord.setOutcome(outcome);
						auditRecord.setStatusMessage(statusMessage);
	
						try {
							// On success the record's id goes into the summary; sendPage also uses
							// it for page emails and the audit paging update.
							auditManager.addAuditRecord(auditRecord, this);
							summary.setAuditId(auditRecord.getId());
						}
						catch (ServerException ex) {
							auditError = ex;
						}
					}
					
					if (auditError != null) {
						logException("Error writing audit trail record",	auditError);
						
						AuditFailureNotice email = new AuditFailureNotice(auditRecord, auditError);
	
						// Critical handling needs both the licensed feature and the critical
						// setting; otherwise an audit failure is reported as an ordinary error.
						if (featureManager.isFeatureEnabled(FeatureFlag.AUDIT_CRITICAL) && 
								configManager.getAuditSettings().isCritical()) {// failure is critical
							// Forbid any further jobs
							JobScheduler.getInstance().suspendCriticalAudit(ClientConnection.SUSPENDED);
							
							logException("All jobs suspended due to critical error " +
								"writing audit trail record", auditError);
	
							// Handle notifications
							if (outcome != JobCompletionStatus.CRITICAL) {
								outcome = JobCompletionStatus.CRITICAL;
								statusMessage = "Critical error generating audit trail record - all jobs suspended";
								
								summary.setOutcome(outcome);
								summary.setStatusMessage(statusMessage);
							}
	
							email.setSubject("CRITICAL Audit Trail Failure on transaction " +
                           definition.getName());
							logDebug(email.getDetails());
						}
						else {
							// The outcome becomes ERROR unless it is already ERROR or CRITICAL,
							// keeping the earlier status message in that case.
							if (outcome != JobCompletionStatus.ERROR &&
								outcome != JobCompletionStatus.CRITICAL) {
								
								outcome = JobCompletionStatus.ERROR;
								statusMessage = "Error generating audit trail record";
								
								summary.setOutcome(outcome);
								summary.setStatusMessage(statusMessage);
								
							}
							email.setSubject("Audit Trail Failure on transaction " + definition.getName());
						}
						
						// Paging and the audit notice both see the updated outcome, so
						// administrators are selected by it.
						pageIfNeeded(email);
						sendAuditFailure(email);
					}
					
					// The log is flushed before it is attached so the mail includes everything
					// written so far.
					if (logWriter != null) logWriter.flush();
					summary.attachLog(logWriter);
					
					// Recipients are chosen by the final outcome, so this call must follow every
					// outcome change above.
					sendNotifications(summary);
					pageIfNeeded(summary);
					
					String reportText = "Transaction \"" + definition.getName() + 
								"\" Summary:\n\n" + summary.getSummary() + "\n\n" + 
								summary.getText();
						
					Logger.info(reportText);
				}
			}
		}
		catch (Throwable t) {
			// ThreadDeath is rethrown so a stopped thread still ends; the finally block still runs
			// as it propagates.
			if (t instanceof ThreadDeath) {
				logInfo("Job has been terminated");
				throw (ThreadDeath) t;
			}
			
			// Any other error marks the job FAILED with that reason unless an ERROR, CRITICAL or
			// TERMINATED outcome is already set; the remaining end-of-job steps are skipped.
			failJob("Unexpected Error", t);
			t.printStackTrace();
		}
		
		finally {
			// The finally block runs on every path, including the ended and ThreadDeath cases.
			if (logWriter != null) logWriter.close();
			
			// COMPLETE is set here regardless of path, and the final history write sets
			// recordSaved before the job leaves the registry.
			jobStatus = new JobStatus(JobStatus.COMPLETE);
			logInfo("Job ended");
			
			if (endTime == null)
				endTime = new Date();
			
			// endTime may already be set by finish or by cancel or terminate with endNow; the
			// final write keeps that earlier time.
			writeHistory(true, 10);
			
			// Remove job from the job registry
			JobRegistry.getInstance().removeJob(this);
		}
	}
	
	/**
	 * Updates success and failure counts from the current history entry. This 
	 * method is intended to be called when a file transfer finishes
	 */
	void updateCounts() {
		// Expects one call per finished file, with currentEntry, historyEntry and currentFile all
		// set.
		historyEntry.setStatus(currentEntry.getStatus());
		historyEntry.setStatusMessage(currentStatus);
		
		auditRecord.addFileRecord(historyEntry);
		
		// Any status other than SUCCESSFUL, including FAILED and FINISHED, increments
		// failureCount.
		if (currentEntry.getStatus().equals(FileCompletionStatus.SUCCESSFUL)) {
			successCount++;
		}
		else {
			failureCount++;
		}
		
		// If possible, update cumulative byte count based on current history entry
		if (totalSize > 0) bytesTransferred += currentFile.getSize();
		
		currentEntry.setEndTime(new Date());
		currentEntry.setState(new EntryState(EntryState.COMPLETE));
		
		// Each finished file triggers a non-final history write so progress is visible during the
		// job.
		writeHistory(false, 7);
	}

	/**
	 * @return	true if the current file entry has no completion status
	 * 	            or a finished status.
	 */
	boolean isFinished() {
		// A file with no status yet counts as finished, as does one marked FINISHED by addWarning.
		return (currentEntry.getStatus() == null ||
				currentEntry.getStatus().equals(FileCompletionStatus.FINISHED) );
	}

	/**
	 * @return	true if the job status is running
	 */
	boolean isRunning() {
		// Stage is ignored here, so a job in TRANSFERRING still counts as running.
		return jobStatus.equals(JobStatus.RUNNING);
	}

	/**
	 * Aborts the job as a direct result of unexpected error.
	 * @param	reason		message containing the reason for the abort
	 * @param	cause		exception that caused the abort
	 */
	void abortJob(String reason, Throwable cause) {
		// The first ERROR, CRITICAL or TERMINATED outcome and its message win; a later abort only
		// marks the current file and logs. A CANCELLED outcome is not in this list and becomes
		// ERROR. Unlike failJob, jobStatus is left unchanged.
		if (outcome != JobCompletionStatus.TERMINATED && 
				outcome != JobCompletionStatus.CRITICAL &&
				outcome != JobCompletionStatus.ERROR) {
			
			this.statusMessage = reason;
			outcome = JobCompletionStatus.ERROR;
		}
		
		if (currentEntry != null) {
			currentStatus = reason;
			markStepFailed();
		}
		
		if (cause == null) {
			logSevere(reason);
		}
		else {
			logError(reason, cause);
		}
	}               

	void failFast(String reason) {
		failJob(reason, null);
	}

	/**
	 * Fails the job as a direct result of unexpected error.
	 * @param	reason		message containing the reason for failure
	 * @param	cause		exception that caused the failure
	 */
	void failJob(String reason, Throwable cause) {
		if (outcome != JobCompletionStatus.TERMINATED && 
				outcome != JobCompletionStatus.CRITICAL &&
				outcome != JobCompletionStatus.ERROR) {
			
			// FAILED makes isRunning and isActivePhase false, ending scanning and retries;
			// abortJob does not do this.
			jobStatus = new JobStatus(JobStatus.FAILED);
			this.statusMessage = reason;
			outcome = JobCompletionStatus.ERROR;
		}
		
		if (currentEntry != null) {
			currentStatus = reason;
			markStepFailed();
		}
		
		if (cause == null) {
			logSevere(reason);
		}
		else {
			logError(reason, cause);
		}
	}

	void failWithPrefix(String reason) {
		// The summary detail carries logPrefix and the reason, while the status message and log
		// get the reason alone.
		summary.addDetail(logPrefix + ": " + reason); 
		abortJob(reason, null);
	}

	private double computeSuccessRatio() {
		// Example: bytesTransferred 150 of totalSize 300 gives 0.5; with unknown sizes, 1 success
		// and 1 failure of 4 files gives 0.5.
		if (totalSize > 0) {
			return (double) bytesTransferred / (double) totalSize;
		}
		else {
			return ((double) successCount + failureCount) / (double) fileCount;
		}
	}
	
	private void releaseResources() {
		IoUtil.close(sourceAgent);
		IoUtil.close(destinationAgent);
	}

	/**
	 * Returns true only when the page text was written; directory or file creation failures are
	 * logged and give false.
	 */
	private boolean writePageFile(String dir, String fname, String msg) {
		boolean success = false;
		
		try {
			File dirfile;
			dirfile = new File(dir);
			
			// Missing directories are created with all parents; failure is logged and the exists
			// check below then skips writing.
			if (!dirfile.exists())
				if (!dirfile.mkdirs())
					logSevere("Cannot create paging directory: " + dir);
			
			if (dirfile.exists()) {
				File pagefile = new File(dirfile, fname);
				
				if (!pagefile.exists())
					if (!pagefile.createNewFile())
						logSevere("Cannot create paging file: " + pagefile.getAbsolutePath());
					
				if (pagefile.exists()) {
					// FileWriter without append replaces any earlier page file with the same name.
					PrintWriter writer = new PrintWriter(new FileWriter(pagefile));
					
					writer.print(msg);
					writer.close();
					success = true;
				}
			}
			
		}
		catch (IOException e) {
			logError("I/O Exception while paging", e);
		}
		
		return success;
	}
	
	/**
	 * Nothing is paged unless the paging feature is licensed and a delivery type other than
	 * NO_PAGING is configured.
	 */
	private void pageIfNeeded(EmailMessage email) {
		if (featureManager.isFeatureEnabled(FeatureFlag.PAGING)) {
			if (pagingConfig.getDeliveryType() != DeliveryType.NO_PAGING) {
				boolean sendPage=false;
				PagingLevel level = pagingConfig.getPagingLevel();
		
				// Example: with LOG_ERRORS, a WARNING outcome sends no page while ERROR or
				// CRITICAL does; LOG_CRITICAL pages only on CRITICAL.
				if (level == PagingLevel.LOG_WARNINGS) { 
					sendPage = (outcome == JobCompletionStatus.WARNING ||
							    outcome == JobCompletionStatus.ERROR || 
							    outcome == JobCompletionStatus.CRITICAL);
				}
				else if (level == PagingLevel.LOG_ERRORS) {
					sendPage = (outcome == JobCompletionStatus.ERROR ||
							    outcome == JobCompletionStatus.CRITICAL);
				}
				else if (level == PagingLevel.LOG_CRITICAL) {
					sendPage = (outcome == JobCompletionStatus.CRITICAL);
				}
				
				if (sendPage) 
					sendPage(email);
			}
		}
	}

	/**
	 * Needs sourceSpec, destSpec and connection already cached by run, and sets pagingConfig as a
	 * side effect for later paging.
	 */
	private void populateAuditRecord() {
		auditRecord.setProductVersion("Trial 6.0");
		auditRecord.setBuildDate("20140222");
		auditRecord.setCertificate("");
	
		auditRecord.setTransactionName(definition.getName());
		auditRecord.setDirection(definition.getDirection());

		auditRecord.setSchedule(definition.getSchedule());
		auditRecord.setScheduleTime(definition.getScheduleTime());
	
		auditRecord.setLogDirectory(Logger.getLogDirectory().getAbsolutePath());
		auditRecord.setLogLevel(Logger.getLogLevel());

		// Archive details are recorded only when archiving is not disabled; the recipients are
		// resolved for this definition.
		auditRecord.setArchiveEnabled(!definition.getArchiveSettings().isDisabled());
		
		if (!definition.getArchiveSettings().isDisabled()) {
			auditRecord.setArchiveMode(definition.getArchiveSettings().getMode()); // Job-level value
			auditRecord.setArchiveRecipients(definition.getArchiveSettings().getRecipients(definition));   // Recipient-level values
			auditRecord.setArchiveLocation(definition.getArchiveSettings().getLocation());
			auditRecord.setArchiveZip(definition.getArchiveSettings().isZip());
		}
		
		CryptoConfig crypto = configManager.getCryptoConfig();
		
		auditRecord.setCryptoEnabled(!crypto.isDisabled());
		
		if (!crypto.isDisabled()) {
			// The crypto recipient list follows the job's direction, with inbound and outbound
			// lists kept separately in the crypto config.
			EmailRecipients recipients = definition.getDirection() == Direction.INBOUND ? crypto.getInboundRecipients() : 
				crypto.getOutboundRecipients();
			
			auditRecord.setCryptoRecipients(recipients);
			auditRecord.setCryptoKey(crypto.getKey(definition));
			auditRecord.setCryptoAlgorithm(crypto.getAlgorithm());
		}
		
		auditRecord.setStartTime(Calendar.getInstance().getTime());
		auditRecord.setSourceName(sourceSpec.getName());
		auditRecord.setSourceDescription(sourceSpec.getDescription());

		auditRecord.setSourceEnabled(!sourceSpec.isDisabled());
		auditRecord.setSourceType(sourceSpec.getType());

			// Branches are tried in order and the first match wins: transport kind first
			// (file-based, http, cloud), then partner type (server, database).
			if (sourceSpec.getTransport().getKind().isFileBased()) {
				FileSpecBase spec = (FileSpecBase) sourceSpec.getEndpoint().getSettings();
				
				auditRecord.setSourceHost(spec.getHost());
				auditRecord.setSourcePort(spec.getPort());
	            auditRecord.setSourceDirectory(spec.getDirectory());
				
	            // File-system kinds record only host, port and directory; other file-based kinds
	            // add user, auth type and protocol.
	            if (!sourceSpec.getTransport().getKind().isFileSystem()) {
					auditRecord.setSourceUser(spec.getUser());
					auditRecord.setSourceAuthType(spec.getAuthType());
					auditRecord.setSourceProtocol(spec.getProtocol());
	            }
			}
			else if (sourceSpec.getTransport().getKind().isHttp()) {
				diplomat.common.FtpDestination spec = (FtpDestination) sourceSpec.getEndpoint().getSettings();
				
				auditRecord.setSourceHost(spec.getHost());
				auditRecord.setSourcePort(spec.getPort());
				auditRecord.setSourceUser(spec.getUser());
	            auditRecord.setSourceDirectory(spec.getDirectory());
			}
			else if (sourceSpec.getTransport().getKind().isCloud()) {
				auditRecord.setSourcePath(sourceSpec.getEndpoint().getSettings().getDirectory());
			}
			else if (sourceSpec.getType().isServer()) {
				// Server-type sources take host, port and user from the global server config
				// rather than from the partner endpoint.
				diplomat.model.ServerSettings settings = configManager.getServerConfig().getSourceSettings(); 
				
				auditRecord.setSourceHost(settings.getHost());
				auditRecord.setSourcePort(settings.getPort());
				auditRecord.setSourceUser(settings.getUser());
			}
			else if (sourceSpec.getType().isDatabase()) {
				diplomat.common.DatabaseSpec spec = (diplomat.common.DatabaseSpec) sourceSpec.getEndpoint().getSettings();
				
				auditRecord.setSourceDatabase(spec.getDatabase());
			}

		auditRecord.setDestinationName(destSpec.getName());
		auditRecord.setDestinationDescription(destSpec.getDescription());

		auditRecord.setDestinationEnabled(!destSpec.isDisabled());
		auditRecord.setDestinationType(destSpec.getType());

			if (destSpec.getTransport().getKind().isFileBased()) {
				FileSpecBase spec = (FileSpecBase) destSpec.getEndpoint().getSettings();

				auditRecord.setDestinationHost(spec.getHost());
				auditRecord.setDestinationPort(spec.getPort());
	            auditRecord.setDestinationDirectory(spec.getDirectory());

	            if (!destSpec.getTransport().getKind().isFileSystem()) {
					auditRecord.setDestinationUser(spec.getUser());
					auditRecord.setDestinationAuthType(spec.getAuthType());
					auditRecord.setDestinationProtocol(spec.getProtocol());
	            }
			}
			else if (destSpec.getTransport().getKind().isHttp()) {
				diplomat.common.FtpDestination spec = (FtpDestination) destSpec.getEndpoint().getSettings();
				
				auditRecord.setDestinationHost(spec.getHost());
				auditRecord.setDestinationPort(spec.getPort());
	            auditRecord.setDestinationUser(spec.getUser());
	            auditRecord.setDestinationDirectory(spec.getDirectory());
			}
			else if (destSpec.getTransport().getKind().isCloud()) {
				auditRecord.setDestinationPath(destSpec.getEndpoint().getSettings().getDirectory());
			}
			else if (destSpec.getType().isServer()) {
				diplomat.model.ServerSettings settings = configManager.getServerConfig().getDestinationSettings(); 
				
				auditRecord.setDestinationHost(settings.getHost());
				auditRecord.setDestinationPort(settings.getPort());
	            auditRecord.setDestinationUser(settings.getUser());

	            // Server destinations also record transfer mode and site command, read from the
	            // endpoint itself cast to FtpSpec.
	            diplomat.common.FtpSpec ftpspec = (diplomat.common.FtpSpec) destSpec.getEndpoint();
	            auditRecord.setDestinationTransferMode(ftpspec.getTransferMode());
	            auditRecord.setDestinationSiteCommand(ftpspec.getSiteCommand());
			}
			else if (destSpec.getType().isDatabase()) {
				diplomat.common.DatabaseSpec spec = (DatabaseSpec) destSpec.getEndpoint().getSettings();
				
				auditRecord.setDestinationDatabase(spec.getDatabase());
			}
		
        auditRecord.setCompressionEnabled(definition.isCompressionEnabled());
		auditRecord.setDecompressionEnabled(definition.isDecompressionEnabled());
		auditRecord.setSigningEnabled(definition.isSigningEnabled());
		auditRecord.setVerificationEnabled(definition.isVerificationEnabled());
		auditRecord.setDeleteSourceEnabled(definition.isDeleteSourceEnabled());
		auditRecord.setTransferType(definition.getTransferType());
		auditRecord.setFileFormat(definition.getFileFormat());

		auditRecord.setRetryAllowed(retryAllowed);

		auditRecord.setFileSpecUsed(fileSpec != null);
		
		// Delay and file-spec details are recorded only when a file spec was given.
		if (fileSpec != null) {
			auditRecord.setDelayMinutes(delayMinutes);
			auditRecord.setSpecFileName(fileSpec.getFileName());
			auditRecord.setSpecFileCount(fileSpec.getFileCount());
			auditRecord.setSpecFileList(fileSpec.getFileList());
			auditRecord.setSpecWaitTime(fileSpec.getWaitTime());
		}
		
		auditRecord.setRetryMode(connection.getRetryMode());
		auditRecord.setTimeout(connection.getTimeout());
		auditRecord.setRetryCount(connection.getRetryCount());

		pagingConfig = configManager.getPagingConfig();
		auditRecord.setPagingDeliveryType(pagingConfig.getDeliveryType());
		auditRecord.setPagingLevel(pagingConfig.getPagingLevel());
		
		auditRecord.setPreCommand(definition.getPreTransferCommand().getCommand());
		auditRecord.setPostCommand(definition.getPostTransferCommand().getCommand());

		auditRecord.setEncryptionEnabled(definition.isEncryptionEnabled());
        if (definition.isEncryptionEnabled()) {
            auditRecord.setEncryptionType(definition.getEncryptionType());
            auditRecord.setEncryptionKeyName(definition.getEncryptionKeyName());
            auditRecord.setEncryptionKeyRing(definition.getEncryptionKeyRing());
            auditRecord.setSignatureKeyName(definition.getSignatureKeyName());
            
            // Inbound jobs record the decryption option; outbound jobs record compression type,
            // recipient key, armoring, signing and integrity check.
            if (definition.getDirection() == Direction.INBOUND) {
                auditRecord.setDecryptionOption(definition.getDecryptionOption());
            }
            else {
                auditRecord.setCompressionType(definition.getCompressionType());
                auditRecord.setRecipientKey(definition.getRecipientKey());
                auditRecord.setArmored(definition.isArmored());
                auditRecord.setSigned(definition.isSigned());
                auditRecord.setIntegrityCheck(definition.isIntegrityCheck());
            }
        }
	}

	private void sendAuditFailure(AuditFailureNotice note) {
		// Administrators who want the current outcome are added as To recipients; a send failure
		// is only logged.
		addSuccessRecipients(note, configManager.getNotificationSettings().getAdministrators());
		try {
			EmailSender.send(note);
		}
		catch (IOException e) {
			logError("Error sending an email notification for an audit failure", e);
		}
	}

	private void sendNotifications(EmailMessage msg) {
		
		// Business recipients are added as To only when that feature is licensed; administrators
		// go to Cc when the definition asks for them. Both lists are filtered by the current
		// outcome.
		if (featureManager.isFeatureEnabled(FeatureFlag.BUSINESS_USER_EMAIL)) {
			addSuccessRecipients(msg, definition.getNotificationSettings().getRecipients());
		}
		
		if (definition.getNotificationSettings().isNotifyAdministrators()) {
			addFailureRecipients(msg, configManager.getNotificationSettings().getAdministrators());
		}

		try {
			EmailSender.send(msg);
		}
		catch (IOException e) {
			logError("Error sending an email notification", e);
		}
	}
	
	private void notifyFileNotFound(int retryCount) {
		// Sent only to administrators whose options include file-not-found; nothing is sent when
		// the administrator list is null or empty.
		FileNotFoundNotice email = new FileNotFoundNotice(definition);
		
		email.setOutcome(JobCompletionStatus.FILE_NOT_FOUND);
		email.setSubject("A valid source file list was not found on attempt # " + 
				Integer.toString(retryCount));
		
		email.setDate(new Date());
		
		List list = configManager.getNotificationSettings().getAdministrators();
		
		if (list != null && list.size() > 0) {
			Iterator iter = list.iterator();
			NotificationRecipient recip = null;

			while (iter.hasNext()) {
				recip = (NotificationRecipient) iter.next();
				if (recip.getNotificationOptions().isFileNotFound()) {
					email.addTo(recip.getAddress());
				}
			}
			
			try {
				EmailSender.send(email);
			}
			catch (IOException e) {
				logError("Error sending an email notification for file-not-" + 
						"found", e);
			}
		}
	}
	
	private void sendPage(EmailMessage msg) {

		// Page email uses the audit record's id; file delivery writes the formatted text to the
		// configured directories.
		if (pagingConfig.getDeliveryType() == DeliveryType.EMAIL) {
			PageEmail pmail;
			try {
				pmail = new PageEmail(msg, pagingConfig, auditRecord.getId());
				EmailSender.send(pmail);
			}
			catch (IOException e) {
				logError("Error sending a page via email", e);
			}
		}
		else if (pagingConfig.getDeliveryType() == DeliveryType.FILE) {
			String content = pagingConfig.formatPage(msg.getContent());
			// Empty formatted content means no page file and no audit paging update.
			if (content.length() > 0) {
				String filename = "";
				boolean wroteFile = false;

				filename = pagingConfig.getPageFileName(definition.getName());
				
				// Both directories are tried; wroteFile ends true if either write succeeded, so a
				// failed primary with a working secondary still counts as paged.
				if (filename != null && filename.length() > 0) {
					// Write to primary directory, if possible
					String dir = pagingConfig.getPrimaryDirectory();
					
					if (dir != null && dir.length() > 0) {
						wroteFile = writePageFile(dir, filename, content);
						
						if (wroteFile) 
							logInfo("Page written to primary location: " + dir + 
									"/" + filename);
					}
					
					// Write to secondary directory, if possible
					dir = pagingConfig.getSecondaryDirectory();
					
					if (dir != null && dir.length() > 0) {
						if (writePageFile(dir, filename, content)) {
							wroteFile = true;
							logInfo("Page written to secondary location: " + dir + 
									"/" + filename);
						}
					}
				}
				
				try {
					// The audit paging update is made only for file delivery and only when
					// auditing is enabled and licensed.
					if (configManager.getAuditSettings().isEnabled() && 
							featureManager.isFeatureEnabled(FeatureFlag.AUDIT_TRAIL)) {
						auditManager.updatePagingInfo(auditRecord.getId(), 
						                              wroteFile, pagingConfig, filename);
					}
				}
				catch (ServerException e) {
					logFailure("Error updating audit paging status", e);
				}
			}
		}
	}

	private void markFilesDelivered() {
		// Every file entry not yet COMPLETE, including ones never transferred, is closed with
		// DELIVERED status; entries completed by updateCounts keep their own status.
		Iterator iter = jobRecord.getFileRecords().iterator();
		FileHistoryRecord rec;
	
		while (iter.hasNext()) {
			rec = (FileHistoryRecord) iter.next();
			
			if (!rec.getState().equals(EntryState.COMPLETE)) {
				rec.setState(new EntryState(EntryState.COMPLETE));
				rec.setStatus(new FileCompletionStatus(FileCompletionStatus.DELIVERED));
			}
		}
	}

	/**
	 * Administrators go to Cc, and only those whose options want the current outcome; a null list
	 * adds no one.
	 */
	private void addFailureRecipients(EmailMessage msg, List recipients) {
		if (recipients == null) return;
	
		Iterator iter = recipients.iterator();
		NotificationRecipient recip;
		
		while (iter.hasNext()) {
			recip = (NotificationRecipient) iter.next();
			if (recip.wantsNotification(outcome)) {
				msg.addCc(recip.getAddress());
			}
		}
	}

	/**
	 * Same filtering as addFailureRecipients, but recipients are added as To.
	 */
	private void addSuccessRecipients(EmailMessage msg, List recipients) {
		if (recipients == null) return;
	
		Iterator iter = recipients.iterator();
		NotificationRecipient recip;
		
		while (iter.hasNext()) {
			recip = (NotificationRecipient) iter.next();
			
			if (recip.wantsNotification(outcome)) {
				msg.addTo(recip.getAddress());
			}
		}
	}

	private boolean isActivePhase() {
		// Active means RUNNING in a pre-transfer stage (LOGGING, SOURCE_FILE_SCANNING or
		// WAITING_TO_RETRY); TRANSFERRING or any other status makes it false.
		return jobStatus.equals(JobStatus.RUNNING) &&
			   (jobStatus.getStage().equals(JobStage.LOGGING) ||
					jobStatus.getStage().equals(JobStage.SOURCE_FILE_SCANNING) ||
					jobStatus.getStage().equals(JobStage.WAITING_TO_RETRY));
	}

	/**
	 * Returns null when every filter passed, even with no files found, or a message when a
	 * required filter's count is wrong, in which case the list is emptied.
	 */
	private String scanSourceFiles() {
		String result = null;
		sourceFiles = new ArrayList<>();
		
		Iterator i = fileScanner.getFilters().iterator();
		while (i.hasNext()) {
			FileFilter filter = (FileFilter) i.next();
			boolean include = true;
			
			List scan = fileScanner.getFiles(filter);
			int n = filter.getRequiredCount();

			// A count of 0 or less means any number of matches is accepted. Example: count 2 with
			// 3 matches fails the whole scan for a required filter, while a non-required filter
			// just has its files left out.
			if (n > 0 && scan.size() != n) {
				if (filter.isRequired()) {
					result = "For filter \"" + filter.getPattern() +
							"\" " + Integer.toString(n) + 
							" file(s) are required but " + 
							Integer.toString(scan.size()) + " were found.";

					logMessage(result);
					break;
				}
				else {
					include = false;
				}
			}

			if (include) {
				Iterator iter2 = scan.iterator();
	
				while (iter2.hasNext()) {
	
					SourceFile file = (SourceFile) iter2.next();
	
					// Duplicates matched by more than one filter are kept once, in first-seen
					// order.
					if (!sourceFiles.contains(file)) {
						sourceFiles.add(file);
					}
				}
			}
		}
		
		if (result != null) {
			logMessage(result);
			sourceFiles = new ArrayList<>();
		}	
		
		return result;
	}	
  
	private void markStepFailed() {
		FileCompletionStatus stat = new FileCompletionStatus(FileCompletionStatus.FAILED);
		currentEntry.setStatus(stat);
	}

	private void handleNoSources(String scanMessage) {
		// With required filters the scan message is used: fail the job if the definition says so,
		// else mark REQUIRED_FILE_NOT_FOUND. Without them a generic message either fails the job
		// or marks FILE_NOT_FOUND.
		if (fileScanner.hasRequiredFiles()) {
			if (definition.isFailIfNotFound()) {
				failFast(scanMessage);
			}
			else {
				markRequiredFilesNotFound(scanMessage);
			}
		}
		else if (definition.isFailIfNotFound()) {
			failFast("No valid source files found " + 
					" and 'Fail if File(s) Not Found' is checked.");
		}
		else {
			markFilesNotFound("No valid source files found.");
		}
	}

	private void markFilesNotFound(String msg) {
		// A serious outcome already set is kept; otherwise the job becomes FAILED with
		// FILE_NOT_FOUND, which makes finish skip the audit record and all mail.
		if (outcome != JobCompletionStatus.TERMINATED && 
				outcome != JobCompletionStatus.CRITICAL &&
				outcome != JobCompletionStatus.ERROR) {
			
			jobStatus = new JobStatus(JobStatus.FAILED);
			outcome = JobCompletionStatus.FILE_NOT_FOUND;
			this.statusMessage = msg;
		}
		
		logInfo(msg);
	}

	private void markRequiredFilesNotFound(String msg) {
		// Like markFilesNotFound but with REQUIRED_FILE_NOT_FOUND and a severe log entry; finish
		// puts the message in its end text.
		if (outcome != JobCompletionStatus.TERMINATED && 
				outcome != JobCompletionStatus.CRITICAL &&
				outcome != JobCompletionStatus.ERROR) {
			
			jobStatus = new JobStatus(JobStatus.FAILED);
			outcome = JobCompletionStatus.REQUIRED_FILE_NOT_FOUND;
			this.statusMessage = msg;
		}
		
		logSevere(msg);
	}
}
