package diplomat.common;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import diplomat.model.CryptoConfig;
import diplomat.model.KeyDefaults;
import diplomat.model.NotificationRecipient;
import diplomat.model.PortSettings;
import diplomat.model.ServerSettings;
import diplomat.model.TransactionDefaults;
import lombok.Getter;
import lombok.Setter;

/** The stored server configuration record (one per server): settings objects, ports, logging, administrator. */
public class FileCertificateStore extends CertificateInfo {

    @Setter
    private File cacheDirectory;
    @Getter
    @Setter
    private ArchiveSettings archiveSettings = new ArchiveSettings();
    @Getter
    private BackupSettings backupSettings = new BackupSettings();
    @Getter
    private PortSettings portSettings = new PortSettings();
    @Getter
    private PortRange portRange = new PortRange();
    @Getter
    private CryptoConfig cryptoConfig = new CryptoConfig();
    @Getter
    private PagingConfig pagingConfig = new PagingConfig();
    @Getter
    private ServerSettings serverSettings;
    /** The built-in server as the source side of a transaction. */
    @Getter
    private ServerSettings sourceSettings = new ServerSettings();
    /** The built-in server as the destination side of a transaction. */
    @Getter
    private ServerSettings destinationSettings = new ServerSettings();
    @Getter
    private KeyDefaults keyDefaults = new KeyDefaults();
    @Getter
    private TransactionDefaults transactionDefaults = new TransactionDefaults();
    /** The administrators (NotificationRecipient) notified of job outcomes, audit failures and missing files. */
    @Getter
    private List<NotificationRecipient> administrators = new ArrayList<NotificationRecipient>();
    /** The SMTP server that notices and e-mail destinations send through; null when none is set. */
    @Getter
    private MailServerSettings smtpServer;
    /** The IMAP server whose mailbox e-mail sources read; null when none is set. */
    @Getter
    private MailServerSettings imapServer;
    @Getter
    @Setter
    private boolean loggingOn;
    @Getter
    @Setter
    private String logPath;
    @Getter
    @Setter
    private int percentPrune;
    @Getter
    @Setter
    private int daysPrune;
    @Getter
    @Setter
    private int sshPort;
    @Getter
    @Setter
    private int externalHttpsPort;
    @Getter
    @Setter
    private int internalHttpsPort;
    @Getter
    @Setter
    private int ftpPort;
    @Getter
    @Setter
    private int httpPort;
    @Getter
    @Setter
    private String administratorUser;
    @Getter
    @Setter
    private String administratorEmail;
    @Getter
    @Setter
    private boolean administratorUserRequired;
    @Getter
    @Setter
    private boolean administratorPasswordRequired;

    public FileCertificateStore(File cacheDirectory) {
        super(RecordType.CONFIG_SETTINGS);
        // The one configuration record of a server is stored under a fixed id.
        setId(RecordType.CONFIG_SETTINGS.name());
        this.cacheDirectory = cacheDirectory;
    }

    /** Whether the settings name the key as a default transaction key. */
    public boolean isReferenced(PgpKey key) {
        if (keyDefaults == null) {
            return false;
        }
        String id = key.getId();
        return id.equals(keyDefaults.getInboundKey())
                || id.equals(keyDefaults.getOutboundKey())
                || id.equals(keyDefaults.getAdditionalKey());
    }
}
