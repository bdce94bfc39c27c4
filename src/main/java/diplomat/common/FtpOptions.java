package diplomat.common;

import diplomat.model.ConnectionConfig;
import diplomat.model.ConnectionType;
import lombok.Getter;

/** An FTP, FTPS or SFTP endpoint as the FTP agent sees it: the server and how uploads are made. */
public class FtpOptions implements ConnectionSpec, java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** FTP, FTPS or SFTP. */
    @Getter
    private ConnectionType connectionType;
    private FileSpecBase site = new FileSpecBase();
    @Getter
    private VerifyMode verificationMode = VerifyMode.SIZE;
    /** True when uploads go to a temporary name first and are renamed when complete. */
    @Getter
    private boolean useTemporaryFile;
    @Getter
    private String temporaryPrefix = "";
    @Getter
    private String temporarySuffix = ".tmp";

    @Override
    public ConnectionType getKind() {
        return connectionType;
    }

    /** The server account (a FileSpecBase). */
    @Override
    public ConnectionConfig getSite() {
        return site;
    }
}
