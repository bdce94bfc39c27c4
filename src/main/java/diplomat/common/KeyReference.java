package diplomat.common;

import diplomat.model.ConnectionConfig;
import diplomat.model.ConnectionType;
import diplomat.model.Direction;
import diplomat.model.NotificationRecipient;
import diplomat.model.ServerSettings;
import diplomat.model.ServerType;
import diplomat.model.ClientServerType;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A transaction definition: a file-transfer job from a source partner to a destination partner,
 * with its schedule, file filters, OpenPGP options, archive, commands and notifications.
 */
public class KeyReference extends CertificateInfo {
    private static final long serialVersionUID = 1L;

    @Getter
    private Direction direction;
    @Getter
    @Setter
    private String description = "";
    @Getter
    @Setter
    private boolean enabled;
    /** True while a job of this definition runs. */
    @Getter
    private boolean running;
    @Getter
    @Setter
    private boolean updatedToV35 = true;

    // Partners
    @Getter
    @Setter
    private String sourcePartnerId;
    @Getter
    @Setter
    private String destinationPartnerId;
    @Getter
    @Setter
    private Partner sourcePartner;
    @Getter
    @Setter
    private Partner destinationPartner;

    // Schedule and files
    @Getter
    @Setter
    private SchedulePolicy schedule = new SchedulePolicy();
    private ArrayList<FileFilter> fileFilters = new ArrayList<>();
    @Getter
    @Setter
    private String sourceDateFormat = "";
    @Getter
    @Setter
    private String destinationDateFormat = "";
    @Getter
    @Setter
    private DateSource destinationDateSource = DateSource.CURRENT_DATE;
    @Getter
    @Setter
    private SequenceSpec sourceDateRange = new SequenceSpec();
    @Getter
    @Setter
    private SequenceSpec sourceTimeRange = new SequenceSpec();
    @Getter
    @Setter
    private boolean failIfFilesNotFound;
    @Getter
    @Setter
    private boolean removeSourceDate;
    @Getter
    @Setter
    private boolean removeSourceSequence;
    @Getter
    @Setter
    private boolean overwrite;
    @Getter
    @Setter
    private boolean attemptSourceDelete;
    @Getter
    @Setter
    private boolean allowZeroLength;
    @Getter
    @Setter
    private FileFormat sourceFtpMode = FileFormat.BINARY;
    @Getter
    @Setter
    private FileFormat destinationFtpMode = FileFormat.BINARY;
    @Getter
    @Setter
    private boolean discardPaths;
    @Getter
    @Setter
    private ServerType targetOsType = ServerType.UNIX;
    /** The stored name of the transfer type. */
    @Getter
    @Setter
    private String transferType = "";

    // OpenPGP
    /** Encrypt (outbound) or decrypt (inbound). */
    @Getter
    @Setter
    private boolean encryptDecrypt;
    /** Sign (outbound) or verify (inbound). */
    @Getter
    @Setter
    private boolean signAuthenticate;
    @Getter
    @Setter
    private boolean asciiArmoring;
    @Getter
    @Setter
    private boolean canonicalText;
    @Getter
    @Setter
    private boolean compression;
    @Getter
    @Setter
    private boolean integrityCheck = true;
    /** Ids of the additional encryption keys (AEKs). */
    private ArrayList<String> additionalKeyIds = new ArrayList<>();
    /** The keys named by additionalKeyIds, once resolved. */
    private ArrayList<PgpKey> additionalKeys = new ArrayList<>();
    @Getter
    @Setter
    private boolean warnAek;
    @Getter
    @Setter
    private char[] passphrase = new char[0];
    @Getter
    @Setter
    private char[] conventionalPassphrase = new char[0];
    @Getter
    @Setter
    private char[] archivePassphrase = new char[0];

    // Command-line (third-party) encryption
    @Getter
    @Setter
    private boolean thirdPartyEncryption;
    @Getter
    @Setter
    private OpenPgpServerType openPgpServer = OpenPgpServerType.NONE;
    @Getter
    @Setter
    private ClientServerType encProdType = ClientServerType.PGP_COMMAND_LINE;
    @Getter
    @Setter
    private String encProdLoc = "";
    @Getter
    @Setter
    private String configFile = "";
    @Getter
    @Setter
    private String tpSigKeyId = "";
    @Getter
    @Setter
    private String tpEncKeyId = "";
    @Getter
    @Setter
    private EncryptionType decryptType = EncryptionType.OPENPGP;
    @Getter
    @Setter
    private EncryptionType encryptType = EncryptionType.OPENPGP;
    @Getter
    @Setter
    private boolean defEncKey;
    @Getter
    @Setter
    private boolean defSigKey;

    // Archive, commands, notification
    @Getter
    @Setter
    private ArchiveSettings archive = ArchiveSettings.none();
    @Getter
    @Setter
    private boolean troubleShooting;
    @Getter
    @Setter
    private TransactionCommand transactionCommand1 = new TransactionCommand("PRE");
    @Getter
    @Setter
    private TransactionCommand transactionCommand2 = new TransactionCommand("POST");
    @Getter
    @Setter
    private NotificationSettings notificationSettings = new NotificationSettings();

    public KeyReference(Direction direction, String id) {
        this.direction = direction;
        setId(id);
        // A new definition has its own partners, which its creation stores with it
        this.sourcePartner = Partner.embedded();
        this.destinationPartner = Partner.embedded();
    }

    /**
     * Copies a definition. With deep, the schedule, filters, commands, notification settings and
     * key lists are copied too, so changing them leaves the original alone; partners stay shared.
     */
    public KeyReference(KeyReference other, boolean deep) {
        super(other);
        this.direction = other.direction;
        this.description = other.description;
        this.enabled = other.enabled;
        this.running = other.running;
        this.updatedToV35 = other.updatedToV35;
        this.sourcePartnerId = other.sourcePartnerId;
        this.destinationPartnerId = other.destinationPartnerId;
        this.sourcePartner = other.sourcePartner;
        this.destinationPartner = other.destinationPartner;
        this.sourceDateFormat = other.sourceDateFormat;
        this.destinationDateFormat = other.destinationDateFormat;
        this.destinationDateSource = other.destinationDateSource;
        this.sourceDateRange = other.sourceDateRange;
        this.sourceTimeRange = other.sourceTimeRange;
        this.failIfFilesNotFound = other.failIfFilesNotFound;
        this.removeSourceDate = other.removeSourceDate;
        this.removeSourceSequence = other.removeSourceSequence;
        this.overwrite = other.overwrite;
        this.attemptSourceDelete = other.attemptSourceDelete;
        this.allowZeroLength = other.allowZeroLength;
        this.sourceFtpMode = other.sourceFtpMode;
        this.destinationFtpMode = other.destinationFtpMode;
        this.discardPaths = other.discardPaths;
        this.targetOsType = other.targetOsType;
        this.transferType = other.transferType;
        this.encryptDecrypt = other.encryptDecrypt;
        this.signAuthenticate = other.signAuthenticate;
        this.asciiArmoring = other.asciiArmoring;
        this.canonicalText = other.canonicalText;
        this.compression = other.compression;
        this.integrityCheck = other.integrityCheck;
        this.warnAek = other.warnAek;
        this.thirdPartyEncryption = other.thirdPartyEncryption;
        this.openPgpServer = other.openPgpServer;
        this.encProdType = other.encProdType;
        this.encProdLoc = other.encProdLoc;
        this.configFile = other.configFile;
        this.tpSigKeyId = other.tpSigKeyId;
        this.tpEncKeyId = other.tpEncKeyId;
        this.decryptType = other.decryptType;
        this.encryptType = other.encryptType;
        this.defEncKey = other.defEncKey;
        this.defSigKey = other.defSigKey;
        this.archive = other.archive;
        this.troubleShooting = other.troubleShooting;
        if (deep) {
            this.schedule = other.schedule == null ? null : new SchedulePolicy(other.schedule);
            this.fileFilters = new ArrayList<>();
            for (FileFilter filter : other.fileFilters) {
                this.fileFilters.add(new FileFilter(filter));
            }
            this.additionalKeyIds = new ArrayList<>(other.additionalKeyIds);
            this.additionalKeys = new ArrayList<>(other.additionalKeys);
            this.passphrase = clone(other.passphrase);
            this.conventionalPassphrase = clone(other.conventionalPassphrase);
            this.archivePassphrase = clone(other.archivePassphrase);
            this.transactionCommand1 = other.transactionCommand1 == null ? null : new TransactionCommand(other.transactionCommand1);
            this.transactionCommand2 = other.transactionCommand2 == null ? null : new TransactionCommand(other.transactionCommand2);
            this.notificationSettings = other.notificationSettings == null ? null : new NotificationSettings(other.notificationSettings);
        } else {
            this.schedule = other.schedule;
            this.fileFilters = other.fileFilters;
            this.additionalKeyIds = other.additionalKeyIds;
            this.additionalKeys = other.additionalKeys;
            this.passphrase = other.passphrase;
            this.conventionalPassphrase = other.conventionalPassphrase;
            this.archivePassphrase = other.archivePassphrase;
            this.transactionCommand1 = other.transactionCommand1;
            this.transactionCommand2 = other.transactionCommand2;
            this.notificationSettings = other.notificationSettings;
        }
    }

    private static char[] clone(char[] value) {
        return value == null ? null : value.clone();
    }

    /** The transaction's name, which is its id. */
    public String getName() {
        return getId();
    }

    /** The transaction type, i.e. its direction. */
    public Direction getType() {
        return direction;
    }

    /** The kind of stored record: an inbound or an outbound transaction. */
    @Override
    public RecordType getRecordType() {
        return direction == Direction.INBOUND ? RecordType.INBOUND_TRANSACTION : RecordType.OUTBOUND_TRANSACTION;
    }

    /** The kind of entity: an inbound or an outbound transaction. */
    public RecordType getEntityType() {
        return getRecordType();
    }

    public boolean isDisabled() {
        return !enabled;
    }

    /**
     * Brings a definition stored before version 3.5 up to date; true when it changed. The
     * server settings and migration data are what older definitions left to the server.
     */
    public boolean upgrade(ServerSettings serverSettings, Object migrationData) {
        if (updatedToV35) {
            return false;
        }
        if (fileFilters == null) {
            fileFilters = new ArrayList<>();
        }
        if (additionalKeyIds == null) {
            additionalKeyIds = new ArrayList<>();
        }
        if (schedule == null) {
            schedule = new SchedulePolicy();
        }
        updatedToV35 = true;
        return true;
    }

    // Schedule

    /** The schedule policy. */
    public SchedulePolicy getConnection() {
        return schedule;
    }

    /** The schedule policy, which also holds the third-party and manual-run settings. */
    public SchedulePolicy getSettings() {
        return schedule;
    }

    /** True when the timer runs this transaction. */
    public boolean isScheduled() {
        return enabled && schedule != null && !schedule.isDisabled() && !schedule.isDoNotRun();
    }

    /** The time of day the schedule picks files up. */
    public Date getScheduleTime() {
        return schedule == null ? null : schedule.getPickupTime();
    }

    // Files

    /** The file filters (FileFilter), in order. */
    public List<FileFilter> getFileFilters() {
        return fileFilters;
    }

    /** The file filters (FileFilter), in order. */
    public List<FileFilter> getFileDescriptors() {
        return fileFilters;
    }

    /** The date range of the source filename's date parameter. */
    public SequenceSpec getSequenceSpec() {
        return sourceDateRange;
    }

    /** Where the destination filename's date comes from. */
    public DateSource getDestinationDateType() {
        return destinationDateSource;
    }

    public boolean isFailIfNotFound() {
        return failIfFilesNotFound;
    }

    public boolean isDeleteSourceEnabled() {
        return attemptSourceDelete;
    }

    /** The format of the remote side's transfer: the source's inbound, the destination's outbound. */
    public FileFormat getFileFormat() {
        return direction == Direction.INBOUND ? sourceFtpMode : destinationFtpMode;
    }

    /** The name of the file HTTP exchanges are logged to when troubleshooting. */
    public String getDebugFileName() {
        return getId() + "_debug.log";
    }

    // Partners

    /** The destination partner. */
    public Partner getTargetPartner() {
        return destinationPartner;
    }

    public boolean isSourceActive() {
        return sourcePartner != null && !sourcePartner.isDisabled();
    }

    public boolean isDestinationActive() {
        return destinationPartner != null && !destinationPartner.isDisabled();
    }

    /** True when the source is a local or network folder. */
    public boolean isSourceLocal() {
        return isLocal(sourcePartner);
    }

    /** True when the destination is a local or network folder. */
    public boolean isTargetLocal() {
        return isLocal(destinationPartner);
    }

    private static boolean isLocal(Partner partner) {
        return partner != null && partner.getEndpoint() instanceof DatabaseDestination;
    }

    public boolean usesPartner(String partnerId) {
        return partnerId != null && (partnerId.equals(sourcePartnerId) || partnerId.equals(destinationPartnerId));
    }

    /** True when either partner has this id or this name. */
    public boolean referencesPartner(String name) {
        if (usesPartner(name)) {
            return true;
        }
        return name != null && ((sourcePartner != null && name.equals(sourcePartner.getPartnerName()))
                || (destinationPartner != null && name.equals(destinationPartner.getPartnerName())));
    }

    /** True when either partner's endpoint is of this kind and has this address. */
    public boolean usesConnection(ConnectionType type, String value) {
        return usesConnection(sourcePartner, type, value) || usesConnection(destinationPartner, type, value);
    }

    private static boolean usesConnection(Partner partner, ConnectionType type, String value) {
        if (partner == null || partner.getEndpoint() == null || partner.getEndpoint().getKind() != type) {
            return false;
        }
        ConnectionConfig settings = partner.getEndpoint().getSettings();
        String address = null;
        if (settings instanceof FileSpecBase) {
            address = ((FileSpecBase) settings).getHost();
        } else if (settings instanceof FtpDestination) {
            address = ((FtpDestination) settings).getHost();
        } else if (settings instanceof DatabaseSpec) {
            address = ((DatabaseSpec) settings).getLocation();
        }
        return value == null || value.equals(address);
    }

    // Keys

    public List<String> getAdditionalKeyIds() {
        return additionalKeyIds;
    }

    public void addAdditionalKeyId(String keyId) {
        if (!additionalKeyIds.contains(keyId)) {
            additionalKeyIds.add(keyId);
        }
    }

    /** The additional encryption keys' ids. */
    public List<String> getAekNames() {
        return additionalKeyIds;
    }

    /** The ids of the OpenPGP keys the definition itself names (its additional keys). */
    public List<String> getPgpKeyIds() {
        return additionalKeyIds;
    }

    /** Sets the resolved additional keys. */
    public void setAdditionalKeys(ArrayList<PgpKey> keys) {
        this.additionalKeys = keys;
    }

    /** The resolved additional encryption keys. */
    public List<PgpKey> getEncryptionKeys() {
        return additionalKeys;
    }

    /** The destination partner's encryption key. */
    public PgpKey getPrimaryPgpKey() {
        if (destinationPartner == null) {
            throw new IllegalStateException("Destination partner of " + getId() + " is not resolved");
        }
        return destinationPartner.getEncryptionKey();
    }

    /** The destination partner's encryption key when it is a secret key, else null. */
    public SecretKey getPrimarySecretKey() {
        PgpKey key = getPrimaryPgpKey();
        return key instanceof SecretKey ? (SecretKey) key : null;
    }

    /** The source partner's signature key. */
    public PgpKey getSecondaryPgpKey() {
        if (sourcePartner == null) {
            throw new IllegalStateException("Source partner of " + getId() + " is not resolved");
        }
        return sourcePartner.getSignatureKey();
    }

    /** The source partner's signature key when it is a secret key, else null. */
    public SecretKey getSecondarySecretKey() {
        PgpKey key = getSecondaryPgpKey();
        return key instanceof SecretKey ? (SecretKey) key : null;
    }

    /** True when the definition or one of its partners uses the OpenPGP key. */
    public boolean usesKey(String keyId) {
        if (keyId == null) {
            return false;
        }
        if (additionalKeyIds.contains(keyId) || keyId.equals(tpEncKeyId) || keyId.equals(tpSigKeyId)) {
            return true;
        }
        return (sourcePartner != null && sourcePartner.usesKey(keyId))
                || (destinationPartner != null && destinationPartner.usesKey(keyId));
    }

    public boolean usesOpenPgpKey(String keyId) {
        return usesKey(keyId);
    }

    public boolean referencesKey(String keyId) {
        return usesKey(keyId);
    }

    /** True when a partner's server account logs in with the SSH key. */
    public boolean usesSshKey(String keyId) {
        return keyId != null && (keyId.equals(spec(sourcePartner, true)) || keyId.equals(spec(destinationPartner, true)));
    }

    /** True when a partner's server must present the certificate. */
    public boolean usesCertificate(String certificateId) {
        return certificateId != null
                && (certificateId.equals(spec(sourcePartner, false)) || certificateId.equals(spec(destinationPartner, false)));
    }

    public boolean usesSslCertificate(String alias) {
        return usesCertificate(alias);
    }

    /** The SSH key id (sshKey) or certificate id of the partner's server account, or null. */
    private static String spec(Partner partner, boolean sshKey) {
        if (partner == null || partner.getEndpoint() == null) {
            return null;
        }
        FileSpecBase spec = partner.getEndpoint().getSpec();
        if (spec == null) {
            return null;
        }
        return sshKey ? spec.getSshKeyId() : spec.getCertificateId();
    }

    // OpenPGP options

    /** True when command-line (third-party) OpenPGP is used. */
    public boolean usesCommandLinePgp() {
        return thirdPartyEncryption;
    }

    /** Encrypt (outbound) or decrypt (inbound). */
    public boolean isEncrypt() {
        return encryptDecrypt;
    }

    /** Sign (outbound) or verify (inbound). */
    public boolean isSign() {
        return signAuthenticate;
    }

    /** Add (outbound) or remove (inbound) ASCII armoring. */
    public boolean isArmor() {
        return asciiArmoring;
    }

    public boolean isArmored() {
        return asciiArmoring;
    }

    public boolean isSigned() {
        return signAuthenticate;
    }

    public boolean isEncryptionEnabled() {
        return encryptDecrypt;
    }

    public boolean isSigningEnabled() {
        return direction == Direction.OUTBOUND && signAuthenticate;
    }

    public boolean isVerificationEnabled() {
        return direction == Direction.INBOUND && signAuthenticate;
    }

    public boolean isCompressionEnabled() {
        return direction == Direction.OUTBOUND && compression;
    }

    public boolean isDecompressionEnabled() {
        return direction == Direction.INBOUND && compression;
    }

    /** The command-line decryption type. */
    public EncryptionType getInboundEncryptionType() {
        return decryptType;
    }

    /** The command-line encryption type. */
    public EncryptionType getOutboundEncryptionType() {
        return encryptType;
    }

    /** The encryption type of this direction. */
    public EncryptionType getEncryptionType() {
        return direction == Direction.INBOUND ? decryptType : encryptType;
    }

    /** The command-line encryption key id. */
    public String getEncryptionKeyId() {
        return tpEncKeyId;
    }

    /** The command-line signature key id. */
    public String getSignatureKeyId() {
        return tpSigKeyId;
    }

    public boolean isUseDefaultEncryptionKey() {
        return defEncKey;
    }

    public boolean isUseDefaultSignatureKey() {
        return defSigKey;
    }

    /** The encryption key's id: the command-line one, else the destination partner's. */
    public String getEncryptionKeyName() {
        if (thirdPartyEncryption) {
            return tpEncKeyId;
        }
        PgpKey key = destinationPartner == null ? null : destinationPartner.getEncryptionKey();
        return key == null ? "" : key.getId();
    }

    /** The signature key's id: the command-line one, else the source partner's. */
    public String getSignatureKeyName() {
        if (thirdPartyEncryption) {
            return tpSigKeyId;
        }
        PgpKey key = sourcePartner == null ? null : sourcePartner.getSignatureKey();
        return key == null ? "" : key.getId();
    }

    /** Where the keys are kept: the command-line product's location, "" for the server's store. */
    public String getEncryptionKeyRing() {
        return thirdPartyEncryption ? encProdLoc : "";
    }

    /** The key files are encrypted for (outbound). */
    public String getRecipientKey() {
        return getEncryptionKeyName();
    }

    /** What an inbound job does: any of "decrypt", "verify", "dearmor", comma separated. */
    public String getDecryptionOption() {
        StringBuilder option = new StringBuilder();
        if (encryptDecrypt) {
            option.append("decrypt");
        }
        if (signAuthenticate) {
            option.append(option.length() > 0 ? "," : "").append("verify");
        }
        if (asciiArmoring) {
            option.append(option.length() > 0 ? "," : "").append("dearmor");
        }
        return option.toString();
    }

    /** "ZIP" when outbound files are compressed, else "NONE". */
    public String getCompressionType() {
        return compression ? "ZIP" : "NONE";
    }

    // Archive, commands, notification

    public ArchiveSettings getArchiveSettings() {
        return archive;
    }

    public TransactionCommand getPreTransferCommand() {
        return transactionCommand1;
    }

    public TransactionCommand getPostTransferCommand() {
        return transactionCommand2;
    }

    public NotificationSettings getEmailNotifications() {
        return notificationSettings;
    }

    public void setEmailMode(String emailMode) {
        notificationSettings.emailMode = emailMode;
    }

    public void setSuccessEmail(String successEmail) {
        notificationSettings.successEmail = successEmail;
    }

    public void setFailureEmail(String failureEmail) {
        notificationSettings.failureEmail = failureEmail;
    }

    /** Who is mailed about this transaction's jobs, and with what text. */
    public static class NotificationSettings implements java.io.Serializable {
        private static final long serialVersionUID = 1L;

        /** The stored name of the mail mode. */
        private String emailMode = "NONE";
        /** Who is mailed when a job succeeds (addresses separated by ";"). */
        private String successEmail = "";
        /** Who is mailed when a job fails (addresses separated by ";"). */
        private String failureEmail = "";
        @Getter
        @Setter
        private String subject = "";
        @Getter
        @Setter
        private String message = "";
        /** Business recipients (NotificationRecipient). */
        @Getter
        private List<NotificationRecipient> recipients = new ArrayList<>();
        /** True when the administrators are copied. */
        @Getter
        @Setter
        private boolean notifyAdministrators;

        public NotificationSettings() {
        }

        public NotificationSettings(NotificationSettings other) {
            this.emailMode = other.emailMode;
            this.successEmail = other.successEmail;
            this.failureEmail = other.failureEmail;
            this.subject = other.subject;
            this.message = other.message;
            this.recipients = new ArrayList<>(other.recipients);
            this.notifyAdministrators = other.notifyAdministrators;
        }
    }
}
