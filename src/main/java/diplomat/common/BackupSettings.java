package diplomat.common;

import lombok.Getter;
import lombok.Setter;

/** Where datastore backups are written and whether, and how, they are encrypted. */
public class BackupSettings implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    @Getter
    private String backupDirectory = "";
    @Getter
    @Setter
    private boolean encryptionEnabled;
    @Getter
    @Setter
    private String encryptionKey = "";
    @Getter
    private String encryptionAlgorithm = "";
}
