package diplomat.common;

import lombok.Getter;

/** Where datastore backups are written and whether, and how, they are encrypted. */
public class BackupSettings implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    @Getter
    private String backupDirectory = "";
    @Getter
    private boolean encryptionEnabled;
    @Getter
    private String encryptionKey = "";
    @Getter
    private String encryptionAlgorithm = "";
}
