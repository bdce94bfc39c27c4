/*
 * Implements an Agent over an FtpClient built from the job's options: it connects, lists, deletes,
 * downloads and uploads, and can check transferred sizes against a percentage tolerance. Most
 * remote calls first run enterDirectory to change into the path's directory, joined to
 * currentDirectory. On an IOException they run resetConnection to close, wait and reconnect, then
 * retry up to a count in FtpSettings. download and upload reset sizeKnown, transferredSize and
 * expectedSize. isVerified, getFileSize and getExpectedSize then report these values, and
 * buildSizeMismatchMessage receives this agent to read them.
 */
package diplomat.server.agent;

import diplomat.common.AgentOptions;
import diplomat.common.AuditRecord;
import diplomat.common.FileFormat;
import diplomat.common.FileRecord;
import diplomat.common.FileSpecBase;
import diplomat.common.FtpOptions;
import diplomat.common.VerifyMode;
import diplomat.server.IoUtil;
import diplomat.server.ftp.FtpClient;
import diplomat.server.ftp.FtpConnectException;
import diplomat.server.ftp.FtpEmptyListException;
import diplomat.server.ftp.FtpSettings;
import diplomat.server.job.Transaction;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

class FtpTransfer implements Agent {
    private FtpOptions options;
    private Transaction job;
    private FtpClient client;
    private FileSpecBase site;
    private boolean secure;
    /**
     * Base directory that a path's own directory is joined to; null until setCurrentDirectory is
     * called, in which case enterDirectory uses only the path's directory.
     */
    private String currentDirectory;
    /**
     * Each flag starts true and is cleared by the first failed MDTM or SIZE call; after that, the
     * matching getter throws without contacting the server.
     */
    private boolean modifyTimeSupported;
    private boolean sizeCommandSupported;
    /**
     * True only for a transfer whose expected and transferred sizes are both known under size
     * verification; reported by isVerified.
     */
    private boolean sizeKnown;
    /**
     * Both sizes use -1 for unknown and are reset at the start of every download and upload.
     */
    private long transferredSize;
    private long expectedSize;

    public FtpTransfer(Transaction job, AgentOptions options, boolean secure)
            throws IOException
    {
        this.job = job;
        this.options = (FtpOptions) options;

        this.client = FtpSettings.createClient(job, options);
        this.site = (FileSpecBase) options.getSite();
        this.secure = secure;
        currentDirectory = null;

        modifyTimeSupported = true;
        sizeCommandSupported = true;
        sizeKnown = false;
        transferredSize = -1;
        expectedSize = -1;
    }

    @Override
    public void disconnect()
            throws IOException
    {
        checkConnected();

        client.logout();
    }

    @Override
    public void connect()
            throws IOException
    {
        checkConnected();

        // connect and reconnect behave the same way: a new login attempt with retries on the
        // existing client.
        connectWithRetry();
    }

    @Override
    public void reconnect()
            throws IOException
    {
        checkConnected();

        connectWithRetry();
    }

    @Override
    public boolean deleteFile(String path)
            throws IOException
    {
        checkConnected();

        // status is only ever true when the method returns; the last failure throws instead.
        // enterDirectory stays inside the loop because a reconnect starts a new session, and the
        // directory has to be entered again.
        boolean status = false;
        int tries = 0;
        while (!status) {
            try {
                String fileName = enterDirectory(path);
                client.deleteFile(fileName);
                status = true;
            } catch (IOException e) {
                logInfo("FTP delete file error (attempt #" + Integer.toString(tries + 1) + "): " + e.getMessage());
                ++tries;
                if (tries >= FtpSettings.commandRetries) {
                    logError("FTP Error (delete file): " + e.getMessage());
                    throw new IOException("FTP Error: " + e.getMessage());
                }
                resetConnection();
            }
        }
        return status;
    }

    @Override
    public boolean isVerified() {
        return sizeKnown;
    }

    @Override
    public long getFileSize() {
        return transferredSize;
    }

    @Override
    public FileSource getFileSource() {
        // Exposes the client's debug log as the file source.
        return client.getDebugLog();
    }

    @Override
    public long getExpectedSize() {
        return expectedSize;
    }

    @Override
    public FileHandle download(String path, long expectedSize, FileFormat format, boolean resume)
            throws IOException
    {
        // The audit source is filled in before the connection check, so it is set even when the
        // agent then fails.
        AuditRecord auditRecord = job.getAuditRecord();
        auditRecord.setSourceHost(site.getHost());
        auditRecord.setSourceUser(site.getUser());

        checkConnected();

        int tries = 0;
        int sizeTries = 0;
        boolean downloadOk = false;
        boolean sizeIsPermanentlyWrong = false;

        File receivedFile = null;

        // Clear the previous transfer's results before any attempt, so a failure leaves -1 and
        // unverified.
        sizeKnown = false;
        transferredSize = -1;
        this.expectedSize = expectedSize;

        // minThreshold and maxThreshold stay -1 unless size verification applies and the caller
        // passed a non-negative expected size.
        long threshold = 0;
        long minThreshold = -1;
        long maxThreshold = -1;
        if (options.getVerificationMode() == VerifyMode.SIZE) {
            if (this.expectedSize >= 0) {
                sizeKnown = this.expectedSize > -1;

                // The tolerance settings are percentages of the expected size
                if (format == FileFormat.ASCII) {
                    // Multiplication before division keeps the fraction. For example, 1000 bytes
                    // at 5 percent gives 50 and a range of 950 to 1050, while 999 bytes gives 49
                    // because of integer truncation.
                    threshold = (expectedSize * FtpSettings.asciiSizeTolerance) / 100;
                } else {
                    threshold = (expectedSize * FtpSettings.binarySizeTolerance) / 100;
                }

                minThreshold = expectedSize - threshold;
                maxThreshold = expectedSize + threshold;
            }
        }

        // Two independent counters, both capped by downloadRetries. tries counts IOExceptions,
        // each followed by a reconnect. sizeTries counts out-of-range sizes, which simply download
        // again on the same session.
        while (!downloadOk) {
            try {
                String fileName = enterDirectory(path);

                // The client returns the local copy, and its on-disk length is the transferred
                // size.
                receivedFile = client.download(fileName, format, expectedSize);
                transferredSize = receivedFile.length();

                if (options.getVerificationMode() == VerifyMode.SIZE) {
                    if (sizeKnown) {
                        if ((transferredSize >= minThreshold) && (transferredSize <= maxThreshold))
                        {
                            if (transferredSize != expectedSize) {
                                logWarning("There is a difference between the downloaded file size (" + Long.toString(transferredSize) + ") and the expected size (" + Long.toString(expectedSize) + ")");
                            } else {
                                logInfo("The size of the downloaded file " + path + " was successfully verified");
                            }

                            downloadOk = true;
                        } else {
                            // Out of range: the loop runs again without reconnecting, unless this
                            // was the last allowed size attempt.
                            logInfo("Difference between downloaded file size (" + Long.toString(transferredSize) + ") and expected size (" + Long.toString(expectedSize) + ") exceeds threshold" + " - attempt #" + Integer.toString(sizeTries + 1));
                            ++sizeTries;

                            if (sizeTries >= FtpSettings.downloadRetries) {
                                // Ends the loop without throwing; the mismatch is handled after
                                // it, depending on the format.
                                sizeIsPermanentlyWrong = true;
                                downloadOk = true;
                            }
                        }
                    } else {
                        downloadOk = true;
                    }
                } else {
                    downloadOk = true;
                }
            } catch (IOException e) {
                logInfo("FTP get file error (attempt #" + Integer.toString(tries + 1) + "): " + e.getMessage());
                ++tries;
                if (tries >= FtpSettings.downloadRetries) {
                    throw new IOException("FTP Error getting file " + path + ": " + e.getMessage());
                }
                resetConnection();
            }
        }

        // A binary file with a persistent mismatch is deleted locally and the download fails. Any
        // other format keeps the file and adds only a job warning.
        if (sizeIsPermanentlyWrong) {
            String message = job.buildSizeMismatchMessage("downloaded", this);
            if (format == FileFormat.BINARY) {
                receivedFile.delete();
                throw new IOException(message);
            }
            job.addWarning(message);
        }

        // Under size verification, sizeKnown is still false here only when the caller gave a
        // negative expected size.
        if (options.getVerificationMode() == VerifyMode.SIZE) {
            if (!sizeKnown) {
                job.recordError("The size of the downloaded file " + path + " was not successfully verified");
            }
        }

        // The received file is wrapped and registered with the job's paging phase before it is
        // handed back.
        FileHandle result = AgentFactory.createFileHandleFromPath(receivedFile.getAbsolutePath(), true);
        job.getPagingPhase().addFile(result.getFile());
        return result;
    }

    @Override
    public long getSize(String path)
            throws IOException
    {
        // enterDirectory runs outside the try, so a failure to change directory propagates without
        // disabling SIZE. Only a failing SIZE call does that.
        if (sizeCommandSupported) {
            checkConnected();
            String fileName = enterDirectory(path);
            try {
                return client.getSize(fileName);
            } catch (IOException e) {
                sizeCommandSupported = false;
                throw e;
            }
        } else {
            throw new IOException("SIZE command not supported");
        }
    }

    @Override
    public String getVersion()
            throws IOException
    {
        // Changes to currentDirectory and reports the server's working directory, retrying up to
        // commandRetries attempts with a reconnect between them.
        checkConnected();

        int tries = 0;
        while (true) {
            try {
                changeDirectory(currentDirectory);
                return "Directory: " + client.printWorkingDirectory();
            } catch (IOException e) {
                logInfo("FTP get header error (attempt #" + Integer.toString(tries + 1) + "): " + e.getMessage());
                ++tries;
                if (tries >= FtpSettings.commandRetries) {
                    throw new IOException("FTP Error getting header: " + e.getMessage());
                }
                resetConnection();
            }
        }
    }

    @Override
    public Date getModifiedDate(String path)
            throws IOException
    {
        // Same pattern as getSize: the first failing MDTM disables the command for the rest of
        // this agent's life.
        if (modifyTimeSupported) {
            checkConnected();
            String fileName = enterDirectory(path);
            try {
                return client.getModificationTime(fileName);
            } catch (IOException e) {
                modifyTimeSupported = false;
                throw e;
            }
        } else {
            throw new IOException("MDTM command not supported");
        }
    }

    @Override
    public boolean isResumable() {
        // The FTP agent always reports transfers as resumable.
        return true;
    }

    @Override
    public List listFilenames()
            throws IOException
    {
        checkConnected();

        // Empty listings are counted separately from other errors and are retried immediately,
        // without a reconnect or delay. After emptyListRetries of them, an empty list is returned
        // instead of an error.
        int tries = 0;
        int emptyListTries = 0;
        while (true) {
            try {
                changeDirectory(currentDirectory);
                return client.listFiles();
            } catch (FtpEmptyListException e) {
                logInfo("FTP empty directory list (attempt #" + Integer.toString(emptyListTries + 1) + ")");
                ++emptyListTries;
                if (emptyListTries >= FtpSettings.emptyListRetries) {
                    return new ArrayList();
                }
            } catch (IOException e) {
                logInfo("FTP get directory list error (attempt #" + Integer.toString(tries + 1) + "): " + e.getMessage());
                ++tries;
                if (tries >= FtpSettings.commandRetries) {
                    throw new IOException("FTP Error getting directory listing: " + e.getMessage());
                }
                resetConnection();
            }
        }
    }

    @Override
    public FileHandle upload(FileHandle localFile, String path, FileFormat format, boolean overwrite)
            throws IOException
    {
        checkConnected();

        // The audit target and the history "started" flag are set before any transfer is
        // attempted.
        AuditRecord auditRecord = job.getAuditRecord();
        auditRecord.setTargetHost(site.getHost());
        auditRecord.setTargetUser(site.getUser());

        FileRecord record = job.getHistoryEntry();
        record.setStarted(true);

        int tries = 0;
        int sizeTries = 0;
        boolean uploadOk = false;
        boolean sizeIsPermanentlyWrong = false;
        boolean uploadedSuccessfully = false;
        boolean useTemp = false;

        transferredSize = -1;
        // The expected size comes from the local file, and the tolerance range is computed as in
        // download.
        expectedSize = localFile.getSize();
        sizeKnown = false;

        long threshold = 0;
        if (format == FileFormat.ASCII) {
            threshold = (expectedSize * FtpSettings.asciiSizeTolerance) / 100;
        } else {
            threshold = (expectedSize * FtpSettings.binarySizeTolerance) / 100;
        }

        long minThreshold = expectedSize - threshold;
        long maxThreshold = expectedSize + threshold;

        // Enters the target directory, with up to uploadRetries attempts, and returns the bare
        // file name. The exists and rename calls below work relative to that directory.
        String destinationFileName = resolveTarget(path);
        String outputFileName = destinationFileName;
        // Proceeds only when overwriting is allowed or the target is absent. Otherwise
        // FileExistsException is thrown without any transfer.
        if (overwrite || (!client.exists(destinationFileName))) {
            // Upload under a temporary name first and rename it once the transfer is done
            if (options.isUseTemporaryFile()) {
                // The temporary name is prefix, random UUID and suffix, written in the same
                // directory as the destination.
                outputFileName = generateTempName();
                useTemp = true;
            }

            while (!uploadOk) {
                try {
                    // The client's return value is kept; without a temporary file it becomes the
                    // record's overwritten flag.
                    uploadedSuccessfully = client.upload(localFile.getFile(), outputFileName, format, overwrite);

                    if (options.getVerificationMode() == VerifyMode.SIZE) {
                        try {
                            // A failed SIZE here counts as an unknown size, not as a transfer
                            // error. An unknown expected size leaves the size unverified.
                            transferredSize = client.getSize(outputFileName);
                            sizeKnown = transferredSize > -1 && expectedSize > -1;
                        } catch (IOException ex) {
                            sizeKnown = false;
                        }
                    }

                    if (options.getVerificationMode() == VerifyMode.SIZE) {
                        if (sizeKnown) {
                            if ((transferredSize >= minThreshold) && (transferredSize <= maxThreshold))
                            {
                                if (transferredSize != expectedSize) {
                                    logWarning("There is a difference between the uploaded file size (" + Long.toString(transferredSize) + ") and the expected size (" + Long.toString(expectedSize) + ")");
                                } else {
                                    logInfo("The size of the uploaded file " + path + " was successfully verified");
                                }

                                uploadOk = true;

                            } else {
                                logInfo("Difference between uploaded file size (" + Long.toString(transferredSize) + ") and expected size (" + Long.toString(expectedSize) + ") exceeds threshold" + " - attempt #" + Integer.toString(sizeTries + 1));
                                ++sizeTries;

                                // On the last size attempt, the loop ends with the mismatch
                                // recorded. Earlier attempts prepare the next pass, so the
                                // existing remote file does not block the re-upload.
                                if (sizeTries >= FtpSettings.uploadRetries) {
                                    sizeIsPermanentlyWrong = true;
                                    uploadOk = true;

                                } else if (useTemp) {
                                    // The temporary file is replaced in place on the next pass.
                                    overwrite = true;
                                } else if (!overwrite) {
                                    // Without overwrite, the bad upload is removed first;
                                    // otherwise the next pass overwrites it. deleteUploaded
                                    // reports failures only as a warning.
                                    deleteUploaded(path);
                                }
                            }
                        } else {
                            uploadOk = true;
                        }
                    } else {
                        uploadOk = true;
                    }
                } catch (FileExistsException e) {
                    // Rethrown as is, so an existing-file condition is never retried.
                    throw e;
                } catch (IOException e) {
                    logInfo("FTP put file error (attempt #" + Integer.toString(tries + 1) + "): " + e.getMessage());
                    ++tries;
                    if (tries >= FtpSettings.uploadRetries) {
                        throw new IOException("FTP Error putting file " + outputFileName + ": " + e.getMessage());
                    }

                    // After a reconnect the directory has to be entered again. An exception from
                    // that step leaves upload directly, outside the retry count. overwrite is
                    // forced so the next attempt replaces whatever the failed one left behind.
                    resetConnection();
                    enterDirectory(path);
                    overwrite = true;
                }
            }
        } else {
            throw new FileExistsException("File already exists and overwrite is not specified - " + path);
        }

        if (sizeIsPermanentlyWrong) {
            String message = job.buildSizeMismatchMessage("uploaded", this);
            if (format == FileFormat.BINARY) {
                // This removes whatever name was written, which may be the temporary name, in the
                // directory of the path.
                String cleanPath = IoUtil.normalizePath(path);
                // Rebuilds the written name in the path's directory. For example, path a/b/f.txt
                // with temporary name t1 gives a/b/t1; a path without a slash gives t1 alone.
                deleteUploaded(cleanPath.substring(0, cleanPath.lastIndexOf('/') + 1) + outputFileName);
                job.logInfo("Uploaded file deleted: " + outputFileName);
                throw new IOException(message);
            }
            job.addWarning(message);
        }

        // An unverified size is stored as -1 in the history record. It is reported as an error
        // only under size verification.
        if (!sizeKnown) {
            record.setRemoteSize(-1);
            if (options.getVerificationMode() == VerifyMode.SIZE) {
                job.recordError("The size of the uploaded file " + outputFileName + " was not successfully verified");
            }

        } else {
            record.setRemoteSize(transferredSize);
        }

        if (useTemp) {
            // An existing destination is deleted through deleteFile(path) before the rename, and
            // the record notes that it was overwritten.
            if (client.exists(destinationFileName)) {
                record.setOverwritten(true);
                if (!deleteFile(path)) {
                    throw new IOException("Destination file was not deleted before rename - " + destinationFileName);
                }

                job.logInfo("Existing destination file deleted: " + destinationFileName);
            } else {
                record.setOverwritten(false);
            }

            try {
                // Renames within the current directory; a failure is rethrown with both names
                // included.
                client.rename(outputFileName, destinationFileName);
                job.logInfo("Temporary file renamed to destination file: " + destinationFileName);
            } catch (IOException ex) {
                throw new IOException("Temporary file was not renamed - " + outputFileName + " to " + destinationFileName + " - " + ex.getMessage());
            }
        } else {
            // Without a temporary file, the record mirrors what client.upload returned.
            record.setOverwritten(uploadedSuccessfully);
        }

        record.setCompleted(true);
        // Upload produces no local file handle, so null is returned.
        return null;
    }

    /**
     * Start and finish hooks do nothing for FTP.
     */
    @Override
    public void onStart(String tag) {
    }

    @Override
    public void onFinish(String tag) {
    }

    /**
     * Static and delegated to FtpSettings, so it is not tied to this instance.
     */
    public static void setTimeout(int timeout) {
        FtpSettings.setTimeout(timeout);
    }

    /**
     * Also shared: above zero, every FTP session keeps a debug log.
     */
    public static void setDebugLevel(int level) {
        FtpSettings.setDebugLevel(level);
    }

    /**
     * Tests only that a client object exists, not that a session is open.
     */
    protected void checkConnected()
            throws IOException
    {
        if (client == null) {
            throw new IOException("FTP agent is not connected");
        }
    }

    /**
     * FtpConnectException fails at once, without retrying. Any other IOException closes the
     * client, counts toward connectRetries and waits retryDelaySeconds before the next try. With
     * connectRetries 3, that means at most three attempts and two waits. An interrupt during the
     * wait restores the interrupt flag and ends the loop with InterruptedIOException.
     */
    private void connectWithRetry()
            throws IOException
    {
        boolean isOk = false;

        int tries = 0;
        while (!isOk) {
            try {
                client.connect(site, secure);

                isOk = true;
            } catch (FtpConnectException e) {
                logError("FTP Exception (connect): " + e.getMessage());
                throw new IOException("FTP Error: " + e.getMessage());
            } catch (IOException ex) {
                logInfo("FTP connect error (attempt #" + Integer.toString(tries + 1) + "): " + ex.getMessage());

                client.close();
                tries++;
                if (tries >= FtpSettings.connectRetries) {
                    logError("FTP Exception (connect): " + ex.getMessage());
                    throw new IOException("FTP Error: " + ex.getMessage());
                }

                try {
                    Thread.sleep(FtpSettings.retryDelaySeconds * 1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("FTP connect interrupted");
                }
            }
        }
    }

    /**
     * The random UUID keeps concurrent or repeated uploads in one directory from choosing the same
     * temporary name.
     */
    private String generateTempName() {
        return options.getTemporaryPrefix() + UUID.randomUUID().toString() + options.getTemporarySuffix();
    }

    /**
     * Cleanup after a size error must not hide that error, so a failed delete becomes a job
     * warning. deleteFile applies its own retries first.
     */
    private void deleteUploaded(String inputFileName) {
        try {
            deleteFile(inputFileName);
            job.logInfo("Uploaded file deleted: " + inputFileName);
        } catch (IOException ex) {
            job.addWarning("Error deleting uploaded file " + inputFileName + " after file size error");
        }
    }

    /**
     * Retries directory entry for upload with a reconnect between attempts. The attempt count
     * comes from uploadRetries, not commandRetries.
     */
    private String resolveTarget(String path)
            throws IOException
    {
        int tries = 0;
        while (true) {
            try {
                return enterDirectory(path);
            } catch (IOException e) {
                logInfo("FTP put file error (attempt #" + Integer.toString(tries + 1) + "): " + e.getMessage());
                ++tries;
                if (tries >= FtpSettings.uploadRetries) {
                    throw new IOException("FTP Error putting file " + path + ": " + e.getMessage());
                }
                resetConnection();
            }
        }
    }

    /**
     * Closes, waits and reconnects. The new session loses the previous working directory, so
     * callers must enter the directory again afterwards.
     */
    private void resetConnection()
            throws IOException
    {
        client.close();
        try {
            Thread.sleep(FtpSettings.retryDelaySeconds * 1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("FTP connect interrupted");
        }
        connectWithRetry();
    }

    protected void clearCurrentDirectory()
    {
        currentDirectory = null;
    }

    // Changes into the directory part of the path and returns the bare file name
    private String enterDirectory(String path)
            throws IOException
    {
        String directory = null;
        String fileName = null;

        // For example, currentDirectory in with path a/b/f.txt changes to in/a/b and returns
        // f.txt. A path without a slash changes to currentDirectory itself. The change is issued
        // on every call, even when the directory is unchanged.
        String cleanPath = IoUtil.normalizePath(path);
        int lastSlash = cleanPath.lastIndexOf('/');
        if (lastSlash == -1) {
            fileName = cleanPath;
        } else {
            directory = cleanPath.substring(0, lastSlash);
            fileName = cleanPath.substring(lastSlash + 1);
        }

        String workingDirectory = currentDirectory;
        if (directory != null) {
            if (workingDirectory == null) {
                workingDirectory = directory;
            } else {
                workingDirectory = workingDirectory + "/" + directory;
            }
        }

        changeDirectory(workingDirectory);

        return fileName;
    }

    private void changeDirectory(String dirName)
            throws IOException
    {
        // dirName may be null when neither currentDirectory nor the path supplies a directory.
        client.changeDirectory(dirName);
    }

    /**
     * Affects only later calls; the server's directory is not changed until the next
     * enterDirectory or changeDirectory.
     */
    protected void setCurrentDirectory(String dirName) {
        currentDirectory = dirName;
    }

    /**
     * The logging helpers do nothing when no job is attached.
     */
    private void logInfo(String message) {
        if (job != null) {
            job.logInfo(message);
        }
    }

    private void logError(String message) {
        if (job != null) {
            job.logSevere(message);
        }
    }

    /**
     * Warnings are recorded through job.recordError, the same call used for unverified sizes, not
     * through a separate warning level.
     */
    private void logWarning(String message) {
        if (job != null) {
            job.recordError(message);
        }
    }
}
