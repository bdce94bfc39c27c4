package diplomat.common;

import diplomat.model.ConnectionConfig;
import diplomat.model.ConnectionType;
import lombok.Getter;
import lombok.Setter;

/** An FTP, FTPS or SFTP endpoint as the FTP agent sees it: the server and how uploads are made. */
public class FtpOptions implements ConnectionSpec, java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private FileSpecBase site = new FileSpecBase();
    @Getter
    @Setter
    private VerifyMode verificationMode = VerifyMode.SIZE;
    /** True when uploads go to a temporary name first and are renamed when complete. */
    @Getter
    @Setter
    private boolean useTemporaryFile;
    @Getter
    @Setter
    private String temporaryPrefix = "";
    @Getter
    @Setter
    private String temporarySuffix = ".tmp";

    /** FTP, FTPS or SFTP: the protocol of the server account. */
    public ConnectionType getConnectionType() {
        return site.getProtocol();
    }

    @Override
    public ConnectionType getKind() {
        return getConnectionType();
    }

    /** The server account (a FileSpecBase). */
    @Override
    public ConnectionConfig getSite() {
        return site;
    }
}
