package diplomat.common;

import diplomat.model.EmailRecipients;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Archive settings. The same class holds the server's audit-trail settings (audit database,
 * periodic archiving of old audit records) and a transaction's file-archive settings (where copies
 * of the transferred files go, and which ones).
 */
public class ArchiveSettings implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** When a file archive is written. */
    public enum TriggerType {
        ALWAYS("Always"),
        SUCCESS("On Success"),
        FAILURE("On Failure");

        private final String name;

        TriggerType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    // Audit trail settings

    /** False when the audit trail is skipped. */
    @Getter @Setter
    private boolean active;

    @Getter @Setter
    private DbSettings dbSettings;

    /** Whether a failure to write an audit record suspends all jobs. */
    @Getter
    private boolean critical;

    /** Whether old audit records are archived. */
    @Getter @Setter
    private boolean archiveRequested;

    /** Audit records older than this many days are archived. */
    @Getter
    private int retentionDays;

    /** Number of audit records archived per commit. */
    @Getter
    private int batchSize;

    /** Directory the archived audit records are written to. */
    @Getter
    private String outputDirectory;

    /** Compression level (0-9) of the archive files. */
    @Getter
    private int compressionLevel;

    /** When the audit records were last archived. */
    @Setter
    private Date lastArchiveDate;

    // File archive settings

    /** True when the files are not archived. */
    @Getter
    @Setter
    private boolean skip;

    /** Whether each transaction gets its own subdirectory under the location. */
    @Getter
    @Setter
    private boolean transactionSubdirectory;

    @Getter
    @Setter
    private String location;

    @Getter
    @Setter
    private boolean zip;

    /** Which files are archived: source, destination or both. */
    @Getter
    @Setter
    private EmailRecipients fileType = EmailRecipients.BOTH;

    @Getter
    @Setter
    private TriggerType triggerType = TriggerType.ALWAYS;

    public ArchiveSettings() {
    }

    /**
     * File-archive settings that archive nothing: those of a new transaction.
     */
    public static ArchiveSettings none() {
        ArchiveSettings archive = new ArchiveSettings();
        archive.skip = true;
        return archive;
    }

    /**
     * File-archive settings as recorded in an audit record.
     */
    public ArchiveSettings(EmailRecipients fileType, String location, boolean zip) {
        this.fileType = fileType;
        this.location = location;
        this.zip = zip;
    }

    /**
     * Whether the audit trail is written (the same flag as isActive).
     */
    public boolean isEnabled() {
        return active;
    }

    /**
     * Whether audit archiving is enabled (the same flag as isArchiveRequested).
     */
    public boolean isArchiveEnabled() {
        return archiveRequested;
    }

    /**
     * The date of the last audit archive run, or null if there was none.
     */
    public Date getArchiveDate() {
        return lastArchiveDate;
    }

    /**
     * True when the transaction's files are not archived (the same flag as isSkip).
     */
    public boolean isDisabled() {
        return skip;
    }

    /**
     * When the archive is written.
     */
    public TriggerType getMode() {
        return triggerType;
    }

    /**
     * Which files of the given transaction are archived.
     */
    public EmailRecipients getRecipients(KeyReference transaction) {
        return fileType;
    }

    public boolean isArchiveSource() {
        return fileType == EmailRecipients.SOURCE || fileType == EmailRecipients.BOTH;
    }

    public boolean isArchiveDest() {
        return fileType == EmailRecipients.DESTINATION || fileType == EmailRecipients.BOTH;
    }
}
