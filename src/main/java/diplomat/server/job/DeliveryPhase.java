package diplomat.server.job;

import diplomat.common.ArchiveSettings;
import diplomat.common.DateSource;
import diplomat.common.EntryState;
import diplomat.common.FileFilter;
import diplomat.common.FileHistoryRecord;
import diplomat.common.FileRecord;
import diplomat.common.TransactionCommand;
import diplomat.model.FileCompletionStatus;
import diplomat.server.IoUtil;
import diplomat.server.agent.Agent;
import diplomat.server.agent.AgentFactory;
import diplomat.server.agent.FileHandle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The delivery of a job's files: the pre-transfer command, then for each source file its download,
 * its OpenPGP step, its upload under the destination name, its archive copies and the deletion of
 * the source, and at the end the post-transfer command.
 */
public class DeliveryPhase {

    private static final Pattern SUBSTITUTION = Pattern.compile("<DATE>|<SEQ>|<LL(\\d*)>|<R(\\d*)>");

    private final Transaction job;

    /**
     * The zip the job's files are archived in, when the archive settings ask for one; open from
     * the first archived file to the end of the delivery.
     */
    private ZipOutputStream zip;

    public DeliveryPhase(Transaction job) {
        this.job = job;
    }

    /**
     * A command that fails (cannot start, times out or exits other than 0) fails the job, unless
     * the command may continue on failure or the job was cancelled.
     */
    public void runPreCommand() {
        TransactionCommand command = job.definition.getPreTransferCommand();
        String error = runCommand(command, "Pre-transfer");
        if (error != null) {
            if (command.isRunOnFailure() || !job.isRunning())
                job.logWarn(error);
            else
                job.failJob(error, null);
        }
    }

    /**
     * A failing command turns the job's outcome into an error.
     */
    public void runPostCommand() {
        String error = runCommand(job.definition.getPostTransferCommand(), "Post-transfer");
        if (error != null)
            job.abortJob(error, null);
    }

    /**
     * Delivers the source files one by one while the job runs; a file that fails is marked failed
     * and the others still go.
     */
    void deliverFiles() {
        Iterator iter = new ArrayList(job.sourceFiles).iterator();
        while (iter.hasNext() && job.isRunning()) {
            deliverFile((SourceFile) iter.next());
        }
        IoUtil.close(zip);
        job.currentEntry = null;
    }

    private void deliverFile(SourceFile file) {
        Agent source = job.sourceAgent;
        job.currentFile = file;
        job.currentEntry = findEntry(file);
        job.currentStatus = null;
        job.historyEntry = new FileRecord();
        job.historyEntry.setSourceFilename(file.getPath());
        job.historyEntry.setSourceFileSize(file.getSize());
        job.logPrefix = "File \"" + file.getPath() + "\"";
        job.currentEntry.setStartTime(new Date());

        try {
            String destName = getDestinationName(file);
            job.currentEntry.setDestinationFilename(destName);
            job.historyEntry.setDestFilename(destName);
            job.logInfo("Transferring " + file.getPath() + " to " + destName);

            FileHandle local = source.download(file.getPath(), file.getSize(), job.definition.getFileFormat(), false);
            if (local == null)
                throw new IOException("Download failed");
            job.historyEntry.setSourceTransferred(true);
            File data = local.getFile();

            if (!job.localOnly)
                data = openPgpStep(data);

            boolean written = false;
            try {
                Agent destination = job.getDestination();
                job.historyEntry.setDestWriteAttempted(true);
                job.historyEntry.setDestOverwrite(job.definition.isOverwrite());
                destination.upload(AgentFactory.createFileHandle(data, true), destName,
                        job.definition.getFileFormat(), job.definition.isOverwrite());
                job.historyEntry.setDestFileSize(data.length());
                written = true;
            }
            finally {
                archive(local.getFile(), file.getName(), data, destName, written);
                // The OpenPGP step's output is a copy of its own
                if (!data.equals(local.getFile()))
                    data.delete();
            }
            job.historyEntry.setDestWritten(true);
            job.logInfo("Delivered " + file.getPath() + " as " + destName);

            if (job.definition.isDeleteSourceEnabled()) {
                if (source.deleteFile(file.getPath())) {
                    job.historyEntry.setSourceDeleted(true);
                    job.logInfo("Source file " + file.getPath() + " deleted");
                }
                else {
                    job.addWarning(job.logPrefix + ": the source file could not be deleted");
                }
            }
            if (job.currentEntry.getStatus() == null)
                job.currentEntry.setStatus(new FileCompletionStatus(FileCompletionStatus.SUCCESSFUL));
        }
        catch (ThreadDeath e) {
            throw e;
        }
        catch (Exception e) {
            job.summary.addDetail(job.logPrefix + ": " + e.getMessage());
            job.abortJob(job.logPrefix + " was not delivered: " + e.getMessage(), e);
        }
        job.updateCounts();
        job.currentEntry = null;
    }

    /**
     * Encrypts, signs and compresses (outbound) or decrypts, verifies and decompresses (inbound)
     * the file with the OpenPGP engine, as the definition asks, giving the file to deliver: a copy
     * of the file, which the delivery deletes once it is sent.
     */
    private File openPgpStep(File file) throws IOException {
        // The source agent may hand over the source file itself, so the step works on a copy
        File copy = File.createTempFile("openpgp", ".tmp");
        try {
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            job.store.processFile(copy, job);
        }
        catch (IOException | RuntimeException e) {
            copy.delete();
            throw e;
        }
        return copy;
    }

    /**
     * The history entry the run prepared for the file; a new one when there is none.
     */
    private FileHistoryRecord findEntry(SourceFile file) {
        for (Iterator iter = job.jobRecord.getFileRecords().iterator(); iter.hasNext(); ) {
            FileHistoryRecord rec = (FileHistoryRecord) iter.next();
            if (file.getName().equals(rec.getSourceFilename()) && !EntryState.COMPLETE.equals(rec.getState()))
                return rec;
        }
        FileHistoryRecord rec = new FileHistoryRecord(file.getName(), file.getPath());
        rec.setState(new EntryState(EntryState.ACTIVE));
        rec.setSize(file.getSize());
        job.jobRecord.addFileRecord(rec);
        return rec;
    }

    /**
     * The name the file gets at the destination, from the destination pattern of the first filter
     * that matches it: blank or <tt>|</tt> stand for the source name, <tt>&lt;DATE&gt;</tt> for
     * the date the definition's date source gives, in the destination date format,
     * <tt>&lt;SEQ&gt;</tt> for the source name's sequence, <tt>&lt;LLn&gt;</tt> for it padded
     * with zeros to n digits and <tt>&lt;Rn&gt;</tt> for its last n digits.
     */
    String getDestinationName(SourceFile file) {
        String pattern = "";
        String folder = folderOf(file.getPath());
        for (Iterator iter = job.fileScanner.getFilters().iterator(); iter.hasNext(); ) {
            FileFilter filter = (FileFilter) iter.next();
            String source = filter.getSourceFilename().trim().replace('\\', '/');
            if (folderOf(source).equals(folder) &&
                    FileScanner.toRegex(source.substring(source.lastIndexOf('/') + 1),
                            job.definition.getSourceDateFormat()).matcher(file.getName()).matches()) {
                pattern = filter.getDestinationFilename() == null ? "" : filter.getDestinationFilename().trim();
                break;
            }
        }
        if (pattern.length() == 0)
            return file.getName();

        String sequence = file.getSequence() == null ? "" : file.getSequence();
        StringBuffer name = new StringBuffer();
        Matcher m = SUBSTITUTION.matcher(pattern.replace("|", file.getName()));
        while (m.find()) {
            String value;
            if (m.group().equals("<DATE>")) {
                value = new SimpleDateFormat(job.definition.getDestinationDateFormat()).format(getDestinationDate(file));
            }
            else if (m.group().equals("<SEQ>")) {
                value = sequence;
            }
            else if (m.group(1) != null) {
                int width = m.group(1).length() == 0 ? sequence.length() : Integer.parseInt(m.group(1));
                value = sequence;
                while (value.length() < width)
                    value = "0" + value;
            }
            else {
                int width = m.group(2).length() == 0 ? sequence.length() : Integer.parseInt(m.group(2));
                value = sequence.length() > width ? sequence.substring(sequence.length() - width) : sequence;
            }
            m.appendReplacement(name, Matcher.quoteReplacement(value));
        }
        m.appendTail(name);
        return name.toString();
    }

    private Date getDestinationDate(SourceFile file) {
        DateSource source = job.definition.getDestinationDateSource();
        if (source == DateSource.SOURCE_DATE && file.getNameDate() != null)
            return file.getNameDate();
        if (source == DateSource.SOURCE_MODIFY_DATE && file.getModifiedDate() != null)
            return file.getModifiedDate();
        return new Date();
    }

    private static String folderOf(String path) {
        int slash = path.lastIndexOf('/');
        return slash == -1 ? "" : path.substring(0, slash);
    }

    /**
     * Archives the file once its upload has ended (written: it succeeded), when the definition
     * archives and its trigger (always, on success, on failure) fits: the source file as it was
     * downloaded, the destination file as it was sent, or both, as the file type asks. A
     * destination that is the source file under the same name is archived once; one that only
     * shares the source's name is archived under that name with ".destination" added.
     */
    private void archive(File source, String sourceName, File dest, String destName, boolean written) {
        ArchiveSettings settings = job.definition.getArchiveSettings();
        if (settings == null || settings.isDisabled())
            return;
        if (settings.getLocation() == null || settings.getLocation().trim().length() == 0)
            return;
        ArchiveSettings.TriggerType trigger = settings.getTriggerType();
        if ((trigger == ArchiveSettings.TriggerType.SUCCESS && !written) || (trigger == ArchiveSettings.TriggerType.FAILURE && written))
            return;
        if (settings.isArchiveSource())
            job.historyEntry.setSourceArchiveFilename(archive(settings, source, sourceName));
        if (settings.isArchiveDest()) {
            boolean sameName = settings.isArchiveSource() && destName.equals(sourceName);
            job.historyEntry.setDestArchiveFilename(sameName && dest.equals(source) ?
                    job.historyEntry.getSourceArchiveFilename() : archive(settings, dest, sameName ? destName + ".destination" : destName));
        }
    }

    /**
     * Copies the file to the archive location, in a folder named by the transaction when the
     * settings ask, or into the job's zip there, named by the job. The name of the copy (the
     * entry's name in the zip) for the audit; null when the copy failed, which is a warning.
     */
    private String archive(ArchiveSettings settings, File data, String name) {
        File dir = new File(settings.getLocation().trim());
        if (settings.isTransactionSubdirectory())
            dir = new File(dir, job.definition.getName());
        try {
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("cannot create folder " + dir.getAbsolutePath());
            if (settings.isZip()) {
                if (zip == null) {
                    File file = new File(dir, job.getKey() + ".zip");
                    zip = new ZipOutputStream(new FileOutputStream(file));
                    job.auditRecord.setArchiveZipFilename(file.getAbsolutePath());
                }
                zip.putNextEntry(new ZipEntry(name));
                Files.copy(data.toPath(), zip);
                zip.closeEntry();
                job.logInfo("File archived as " + name + " in " + job.auditRecord.getArchiveZipFilename());
                return name;
            }
            File copy = new File(dir, name);
            Files.copy(data.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            job.logInfo("File archived as " + copy.getAbsolutePath());
            return copy.getAbsolutePath();
        }
        catch (IOException e) {
            job.addWarning(job.logPrefix + ": the archive copy failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Runs the command through the system shell, waiting at most its timeout (0 waits without
     * limit); its output goes to the job log. An interrupt (a cancel) ends the command's processes.
     * Null when it succeeded or there is none, otherwise why it failed.
     */
    private String runCommand(TransactionCommand command, String label) {
        if (command == null || command.getCommand() == null || command.getCommand().trim().length() == 0)
            return null;
        String text = command.getCommand().trim();
        boolean windows = System.getProperty("os.name", "").toLowerCase().startsWith("windows");
        ProcessBuilder builder = windows ? new ProcessBuilder("cmd", "/c", text) : new ProcessBuilder("sh", "-c", text);
        builder.redirectErrorStream(true);
        job.logInfo(label + " command: " + text);
        Process process = null;
        try {
            File output = File.createTempFile("command", ".out");
            try {
                builder.redirectOutput(output);
                process = builder.start();
                boolean ended = true;
                if (command.getCommandTimeout() > 0)
                    ended = process.waitFor(command.getCommandTimeout(), TimeUnit.SECONDS);
                else
                    process.waitFor();
                if (!ended) {
                    process.destroyForcibly();
                    return label + " command timed out after " + command.getCommandTimeout() + " seconds";
                }
                String out = new String(Files.readAllBytes(output.toPath())).trim();
                if (out.length() > 0)
                    job.logInfo(label + " command output:\n" + out);
                if (process.exitValue() != 0)
                    return label + " command failed with exit code " + process.exitValue();
                return null;
            }
            finally {
                output.delete();
            }
        }
        catch (InterruptedException e) {
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
            return label + " command was interrupted";
        }
        catch (IOException e) {
            return label + " command could not be run: " + e.getMessage();
        }
    }
}
