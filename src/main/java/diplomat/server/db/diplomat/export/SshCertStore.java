package diplomat.server.db.diplomat.export;

import diplomat.common.ServerException;

import java.io.File;

/**
 * The Diplomat SshCertStore class is used to read and write an SSL certificate list
 * to an XML file.
 *
 */
public class SshCertStore extends SerializedRecordStore {
    /**
     * Default constructor.
     *
     */
    public SshCertStore() {
        super("SSL certificates", "sshCerts", "sshCert", "certificateData");
    }

    /**
     * Constructor.
     *
     * @param  configDir  the directory of the store file
     * @exception  ServerException
     */
    public SshCertStore(File configDir) throws ServerException {
        super(configDir, "sshCerts.xml", "SSL certificates", "sshCerts", "sshCert", "certificateData");
    }
}
