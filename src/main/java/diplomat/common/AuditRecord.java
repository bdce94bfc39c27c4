package diplomat.common;

import diplomat.model.ClientServerType;
import diplomat.model.ConnectionType;
import diplomat.model.DeliveryType;
import diplomat.model.Direction;
import diplomat.model.EmailRecipients;
import diplomat.model.JobCompletionStatus;
import diplomat.model.PagingLevel;
import diplomat.model.ServerType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * The audit record of one job run: the job's settings at the time, both connections, encryption,
 * commands, e-mail and paging, its outcome and one FileRecord per file. Stored one column per
 * field in the job audit table.
 */
public class AuditRecord implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    // Identification
    /** Unique id of this record; also returned by getId. */
    @Getter @Setter private String jobAuditId;
    /** Product version that wrote the record. */
    @Getter @Setter private String version;
    @Getter @Setter private String buildNumber;
    @Getter @Setter private String osVersion;
    @Getter @Setter private String transactionId;
    @Setter private String transactionName;
    /** Direction of the job. */
    @Getter @Setter private Direction transactionType;
    /** Outcome of the job. */
    @Getter @Setter private JobCompletionStatus status;
    @Getter @Setter private String statusReason;
    @Getter @Setter private boolean overwrite;
    @Getter @Setter private boolean deleteSource;
    @Getter @Setter private String logLocation;
    @Getter @Setter private String logFilename;

    // Archive copies (the primary archive is the global one)
    @Getter @Setter private boolean archive;
    @Getter @Setter private EmailRecipients archiveFileType;
    @Getter @Setter private String archiveLocation;
    @Getter @Setter private boolean archiveZip;
    @Getter @Setter private String archiveZipFilename;
    @Getter @Setter private boolean primaryArchive;
    @Getter @Setter private EmailRecipients primaryArchiveFileType;
    @Getter @Setter private String primaryArchiveLocation;
    @Getter @Setter private boolean primaryArchiveZip;
    @Getter @Setter private String primaryArchiveZipFilename;

    @Getter @Setter private Date startTime;
    @Getter @Setter private Date endTime;

    // Source connection
    @Getter @Setter private String sourcePartnerId;
    @Getter @Setter private PartnerType sourcePartnerType;
    @Getter @Setter private boolean sourcePartnerSaved;
    @Getter @Setter private boolean sourcePgp;
    @Getter @Setter private ConnectionType sourceTransportMethod;
    @Getter @Setter private String sourceServerAddress;
    @Getter @Setter private int sourceServerPort;
    @Getter @Setter private String sourceServerAccount;
    @Getter @Setter private String sourceServerDirectory;
    @Getter @Setter private ServerType sourceServerType;
    @Getter @Setter private boolean sourceServerPassive;
    @Getter @Setter private String sourceFileLocation;

    // Destination connection
    @Getter @Setter private String destPartnerId;
    @Getter @Setter private PartnerType destPartnerType;
    @Getter @Setter private boolean destPartnerSaved;
    @Getter @Setter private boolean destPgp;
    @Getter @Setter private ConnectionType destTransportMethod;
    @Getter @Setter private String destServerAddress;
    @Getter @Setter private int destServerPort;
    @Getter @Setter private String destServerAccount;
    @Getter @Setter private String destServerDirectory;
    @Getter @Setter private String destRecipientAddress;
    @Getter @Setter private String destRecipientSubject;
    @Getter @Setter private ServerType destServerType;
    @Getter @Setter private boolean destServerPassive;
    @Getter @Setter private String destFileLocation;

    // Encryption and signatures
    @Getter @Setter private boolean encryptDecrypt;
    @Getter @Setter private boolean signAuthenticate;
    @Getter @Setter private boolean asciiArmoring;
    @Getter @Setter private boolean canonicalText;
    @Getter @Setter private boolean compression;
    @Getter @Setter private FileFormat sourceFtpMode;
    @Getter @Setter private FileFormat destFtpMode;

    // Execution
    @Getter @Setter private boolean runNow;
    /** Run for a third party (a file specification request) rather than on schedule. */
    @Getter @Setter private boolean thirdParty;
    @Getter @Setter private int scriptArgument1;
    @Getter @Setter private String scriptArgument2;
    @Getter @Setter private boolean scriptArgument3;
    @Getter @Setter private String scriptArgument4;
    @Getter @Setter private boolean scriptArgument5;
    @Getter @Setter private String scriptArgument6;
    @Getter @Setter private PollingType pollingFrequency;
    @Getter @Setter private int pollingInterval;
    @Getter @Setter private int numberRetries;
    @Getter @Setter private int totalAttempts;

    // E-mail notifications
    @Getter @Setter private boolean businessEmail;
    /** ';'-separated addresses. */
    @Getter @Setter private String businessEmailAddresses;
    @Getter @Setter private boolean itEmail;
    /** ';'-separated addresses. */
    @Getter @Setter private String itEmailAddresses;

    // Paging
    @Getter @Setter private DeliveryType pagingType;
    @Getter @Setter private PagingLevel pagingLevel;
    @Getter @Setter private String pagingPin;
    @Getter @Setter private boolean pagingAttempted;
    @Getter @Setter private boolean pagingSuccessful;
    @Getter @Setter private String pagingEmailAddress;
    @Getter @Setter private String primaryPagingLocation;
    @Getter @Setter private String secondaryPagingLocation;
    @Getter @Setter private String pagingFilename;

    // Pre and post commands
    @Getter @Setter private String preCommand;
    @Getter @Setter private boolean preCommandAttempted;
    @Getter @Setter private int preCommandReturnCode;
    @Getter @Setter private boolean preCommandFailureOverride;
    @Getter @Setter private String postCommand;
    @Getter @Setter private boolean postCommandAttempted;
    @Getter @Setter private int postCommandReturnCode;
    @Getter @Setter private boolean postCommandFailureOverride;

    // Client-server (command-line PGP product)
    @Getter @Setter private boolean clientServer;
    @Getter @Setter private ClientServerType clientServerType;
    @Getter @Setter private String clientServerLocation;
    @Getter @Setter private String clientConfigurationFile;
    @Getter @Setter private EncryptionType encryptDecryptType;
    @Getter @Setter private String encryptionKeyId;
    @Getter @Setter private String signVerifyKeyId;
    @Getter @Setter private boolean includeDefaultEncryptKey;
    @Getter @Setter private boolean useDefaultSignatureKey;
    @Getter @Setter private boolean discardPaths;

    // Job settings recorded at run time that have no column of their own
    @Setter private String certificate;
    @Setter private Date scheduleTime;
    @Setter private String logLevel;
    @Setter private ArchiveSettings.TriggerType archiveMode;
    @Setter private String cryptoKey;
    @Setter private String cryptoAlgorithm;
    @Setter private String sourceName;
    @Setter private String sourceDescription;
    @Setter private boolean sourceEnabled;
    @Setter private String sourceAuthType;
    @Setter private ConnectionType sourceProtocol;
    @Setter private String destinationName;
    @Setter private String destinationDescription;
    @Setter private boolean destinationEnabled;
    @Setter private String destinationAuthType;
    @Setter private ConnectionType destinationProtocol;
    @Setter private String destinationSiteCommand;
    @Setter private boolean decompressionEnabled;
    private boolean signingEnabled;
    private boolean verificationEnabled;
    @Setter private String transferType;
    @Setter private boolean retryAllowed;
    @Setter private int specFileCount;
    @Setter private String specFileList;
    @Setter private int specWaitTime;
    @Setter private String retryMode;
    @Setter private int timeout;
    @Setter private String encryptionKeyName;
    @Setter private String encryptionKeyRing;
    @Setter private String signatureKeyName;
    @Setter private String decryptionOption;
    @Setter private String compressionType;
    @Setter private String recipientKey;
    @Setter private boolean signed;
    @Setter private boolean integrityCheck;

    private List<FileRecord> fileRecords = new ArrayList<FileRecord>();

    /**
     * An empty record, to be filled from the database.
     */
    public AuditRecord() {
    }

    /**
     * A record for a run of the given transaction started at startTime. The id is made of the
     * transaction id and the start time (to the millisecond).
     */
    public AuditRecord(Date startTime, KeyReference transaction) {
        this.startTime = startTime;
        this.transactionId = transaction.getId();
        this.transactionName = transaction.getName();
        this.transactionType = transaction.getDirection();
        this.jobAuditId = transaction.getId() + "_"
                + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(startTime);
        this.osVersion = System.getProperty("os.name") + " " + System.getProperty("os.version");

        Partner source = transaction.getSourcePartner();
        if (source != null) {
            sourcePartnerId = source.getId();
            sourcePartnerType = source.getType();
            sourcePartnerSaved = !source.isEmbedded();
            sourceTransportMethod = source.getTransportMethod();
            if (sourceTransportMethod != null && sourceTransportMethod.isFtp() && !sourceTransportMethod.isSftp()) {
                sourceServerType = source.getTransport().getSpec().getServerType();
            }
        }
        Partner destination = transaction.getDestinationPartner();
        if (destination != null) {
            destPartnerId = destination.getId();
            destPartnerType = destination.getType();
            destPartnerSaved = !destination.isEmbedded();
            destTransportMethod = destination.getTransportMethod();
            if (destTransportMethod != null && destTransportMethod.isFtp() && !destTransportMethod.isSftp()) {
                destServerType = destination.getTransport().getSpec().getServerType();
            }
        }
    }

    /**
     * Same as getJobAuditId.
     */
    public String getId() {
        return jobAuditId;
    }

    /**
     * The transaction's name; a record read back from the database has only the transaction id,
     * which is then returned.
     */
    public String getTransactionName() {
        return transactionName != null ? transactionName : transactionId;
    }

    /**
     * Same as getTransactionName.
     */
    public String getName() {
        return getTransactionName();
    }

    public List<FileRecord> getFileRecords() {
        return fileRecords;
    }

    public void setFileRecords(List<FileRecord> fileRecords) {
        this.fileRecords = fileRecords;
    }

    /**
     * Adds a file's record and links it to this job record.
     */
    public void addFileRecord(FileRecord file) {
        file.setJobAuditId(jobAuditId);
        fileRecords.add(file);
    }

    // Names used by the job while it runs, each mapped on the stored field

    public void setProductVersion(String productVersion) {
        this.version = productVersion;
    }

    public void setBuildDate(String buildDate) {
        this.buildNumber = buildDate;
    }

    public Direction getDirection() {
        return transactionType;
    }

    public void setDirection(Direction direction) {
        this.transactionType = direction;
    }

    public void setOutcome(JobCompletionStatus outcome) {
        this.status = outcome;
    }

    public void setStatusMessage(String message) {
        this.statusReason = message;
    }

    public void setAttemptCount(int attempts) {
        this.totalAttempts = attempts;
    }

    public void setRetryCount(int retries) {
        this.numberRetries = retries;
    }

    /**
     * Records the polling unit and interval of the job's schedule.
     */
    public void setSchedule(SchedulePolicy schedule) {
        if (schedule != null) {
            this.pollingFrequency = schedule.getPollingType();
            this.pollingInterval = schedule.getPollingInterval();
        }
    }

    public void setLogDirectory(String directory) {
        this.logLocation = directory;
    }

    public boolean isArchiveEnabled() {
        return archive;
    }

    public void setArchiveEnabled(boolean enabled) {
        this.archive = enabled;
    }

    public void setArchiveRecipients(EmailRecipients recipients) {
        this.archiveFileType = recipients;
    }

    /**
     * The job's file-archive settings as recorded.
     */
    public ArchiveSettings getArchiveSettings() {
        return new ArchiveSettings(archiveFileType, archiveLocation, archiveZip);
    }

    public boolean isPrimaryArchiveEnabled() {
        return primaryArchive;
    }

    /**
     * The global (primary) archive settings as recorded.
     */
    public ArchiveSettings getPrimaryArchiveSettings() {
        return new ArchiveSettings(primaryArchiveFileType, primaryArchiveLocation, primaryArchiveZip);
    }

    /**
     * Whether the global crypto archive applies to this job (same as setPrimaryArchive).
     */
    public void setCryptoEnabled(boolean enabled) {
        this.primaryArchive = enabled;
    }

    public void setCryptoRecipients(EmailRecipients recipients) {
        this.primaryArchiveFileType = recipients;
    }

    /**
     * True when files are processed by a command-line PGP product (same as isClientServer).
     */
    public boolean isCommandLine() {
        return clientServer;
    }

    /**
     * The source transport, which decides whether files carry sender information.
     */
    public ConnectionType getConnectionType() {
        return sourceTransportMethod;
    }

    // Source connection

    public void setSourceType(PartnerType type) {
        this.sourcePartnerType = type;
    }

    public void setSourceHost(String host) {
        this.sourceServerAddress = host;
    }

    /**
     * Location (URL) of an HTTP or cloud source.
     */
    public void setSourceLocation(String location) {
        this.sourceServerAddress = location;
    }

    public void setSourcePort(int port) {
        this.sourceServerPort = port;
    }

    public void setSourceUser(String user) {
        this.sourceServerAccount = user;
    }

    /**
     * The folder of a file server or of a local folder; the stored columns keep the one that the
     * transport uses.
     */
    public void setSourceDirectory(String directory) {
        this.sourceServerDirectory = directory;
        this.sourceFileLocation = directory;
    }

    public void setSourcePath(String path) {
        this.sourceServerDirectory = path;
    }

    /**
     * Local directory of a file-system source.
     */
    public void setSourceDatabase(String location) {
        this.sourceFileLocation = location;
    }

    // Destination connection

    public void setDestinationType(PartnerType type) {
        this.destPartnerType = type;
    }

    public void setDestinationHost(String host) {
        this.destServerAddress = host;
    }

    public void setTargetHost(String host) {
        this.destServerAddress = host;
    }

    /**
     * Location (URL) of an HTTP or cloud destination.
     */
    public void setDestinationLocation(String location) {
        this.destServerAddress = location;
    }

    public void setDestinationPort(int port) {
        this.destServerPort = port;
    }

    public void setDestinationUser(String user) {
        this.destServerAccount = user;
    }

    public void setTargetUser(String user) {
        this.destServerAccount = user;
    }

    /**
     * The folder of a file server or of a local folder; the stored columns keep the one that the
     * transport uses.
     */
    public void setDestinationDirectory(String directory) {
        this.destServerDirectory = directory;
        this.destFileLocation = directory;
    }

    public void setDestinationPath(String path) {
        this.destServerDirectory = path;
    }

    /**
     * Local directory of a file-system destination.
     */
    public void setDestinationDatabase(String location) {
        this.destFileLocation = location;
    }

    public void setDestinationTransferMode(FileFormat mode) {
        this.destFtpMode = mode;
    }

    /**
     * The job's transfer mode, used on both connections.
     */
    public void setFileFormat(FileFormat format) {
        this.sourceFtpMode = format;
        this.destFtpMode = format;
    }

    // Processing

    public void setCompressionEnabled(boolean enabled) {
        this.compression = enabled;
    }

    public void setDeleteSourceEnabled(boolean enabled) {
        this.deleteSource = enabled;
    }

    public void setEncryptionEnabled(boolean enabled) {
        this.encryptDecrypt = enabled;
    }

    public void setEncryptionType(EncryptionType type) {
        this.encryptDecryptType = type;
    }

    public void setArmored(boolean armored) {
        this.asciiArmoring = armored;
    }

    /**
     * Signing (outbound) or verification (inbound) both count as signature authentication.
     */
    public void setSigningEnabled(boolean enabled) {
        this.signingEnabled = enabled;
        this.signAuthenticate = signingEnabled || verificationEnabled;
    }

    public void setVerificationEnabled(boolean enabled) {
        this.verificationEnabled = enabled;
        this.signAuthenticate = signingEnabled || verificationEnabled;
    }

    // Third-party runs: the delay and file name of the request are the first two script arguments

    public void setFileSpecUsed(boolean used) {
        this.thirdParty = used;
    }

    public void setDelayMinutes(int minutes) {
        this.scriptArgument1 = minutes;
    }

    public void setSpecFileName(String fileName) {
        this.scriptArgument2 = fileName;
    }

    // E-mail notifications

    public void addBusinessEmailRecipient(String address) {
        businessEmailAddresses = append(businessEmailAddresses, address);
    }

    public void addItEmailRecipient(String address) {
        itEmailAddresses = append(itEmailAddresses, address);
    }

    private static String append(String list, String address) {
        return (list == null || list.length() == 0) ? address : list + ";" + address;
    }

    // Paging

    public void setPagingDeliveryType(DeliveryType type) {
        this.pagingType = type;
    }

    /**
     * Marks that paging was attempted (same as setPagingAttempted).
     */
    public void markPaged(boolean paged) {
        this.pagingAttempted = paged;
    }

    /**
     * Whether the page was delivered (same as setPagingSuccessful).
     */
    public void setPagingEnabled(boolean enabled) {
        this.pagingSuccessful = enabled;
    }

    /**
     * The pager destination (PIN or number).
     */
    public void setPagingDestination(String destination) {
        this.pagingPin = destination;
    }

    public void setPagingEmail(String address) {
        this.pagingEmailAddress = address;
    }

    public void setPagingFilePath(String path) {
        this.primaryPagingLocation = path;
    }

    public void setPagingFolder(String folder) {
        this.secondaryPagingLocation = folder;
    }

    public void setPagingFilename(String fileName) {
        this.pagingFilename = fileName;
    }

    public void setPagingFileName(String fileName) {
        this.pagingFilename = fileName;
    }
}
