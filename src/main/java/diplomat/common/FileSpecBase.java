package diplomat.common;

import diplomat.model.ConnectionConfig;
import diplomat.model.ConnectionType;
import diplomat.model.ServerType;
import lombok.Getter;
import lombok.Setter;

/** A file server account (FTP, FTPS, SFTP) or a local folder: address, login, folder and keys. */
public class FileSpecBase implements ConnectionConfig, TransferAccount, KeySource, java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** The key name meaning that no SSH key was chosen. */
    private static final String NO_KEY = "No Key Selected";

    @Getter
    @Setter
    private String host = "";
    @Getter
    @Setter
    private int port;
    @Getter
    @Setter
    private String username = "";
    @Getter
    @Setter
    private char[] password = new char[0];
    @Getter
    @Setter
    private String directory = "";
    @Getter
    @Setter
    private boolean passive = true;
    @Getter
    @Setter
    private boolean implicitSsl;
    @Getter
    @Setter
    private ServerType serverType;
    @Getter
    @Setter
    private ConnectionType protocol;
    /** The name (id) of the SSH key that SFTP logs in with. */
    @Getter
    @Setter
    private String sshKeyName = NO_KEY;
    /** The SSH key named by sshKeyName, once resolved. */
    @Getter
    @Setter
    private SshKey sshKey;
    /** The id of the certificate the FTPS server must present; null or "" for none. */
    @Setter
    private String certificateId;

    /** The server's address. */
    public String getAddress() {
        return host;
    }

    /** The login name. */
    public String getUser() {
        return username;
    }

    /** How the login is proven: "KEY" with an SSH key, else "PASSWORD". */
    public String getAuthType() {
        return getSshKeyId() != null ? "KEY" : "PASSWORD";
    }

    /** The SSH key's id, or null when no key was chosen. */
    public String getSshKeyId() {
        if (sshKeyName == null || sshKeyName.length() == 0 || sshKeyName.equals(NO_KEY)) {
            return null;
        }
        return sshKeyName;
    }

    /** The resolved SSH key, or null when none is chosen or it was not resolved. */
    public SshKey getSshKeyReference() {
        return getSshKeyId() == null ? null : sshKey;
    }

    /** The id of the monitored certificate, or null. */
    public String getCertificateId() {
        return certificateId == null || certificateId.length() == 0 ? null : certificateId;
    }

    /** The alias of the monitored certificate, or null. */
    public String getCertificateName() {
        return getCertificateId();
    }

    /** The id the certificate monitor is keyed by, or null. */
    public String getCertificateMonitorGuid() {
        return getCertificateId();
    }

    /** The name of the authentication key (KeySource identity). */
    @Override
    public String toString() {
        return sshKeyName;
    }
}
