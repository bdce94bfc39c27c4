package diplomat.server.db.diplomat.export;

import diplomat.common.CertificateInfo;
import diplomat.common.ServerException;
import diplomat.common.RecordType;
import diplomat.server.db.xml.XmlFileWriter;

import java.io.File;
import java.io.PrintWriter;
import java.util.List;

/**
 * The Diplomat XmlFileStore class is the base class of the stores that
 * read and write their entries to an XML file.
 *
 */
public abstract class XmlFileStore extends XmlFileWriter {
    /**
     * Default constructor
     * 
     */
    protected XmlFileStore() {
    }

    /**
     * Constructor.
     * 
     * @param file  the XML file
     */
    public XmlFileStore(File file) {
        super(file);
    }

    /**
     * Constructor.
     * 
     * @param configDir  the directory of the store file
     * @param filename   the filename
     * @param label      the store label
     * @exception  ServerException
     */
    public XmlFileStore(File configDir, String filename, String label) throws ServerException {
        super(configDir, filename, label);
    }

    /**
     * This method finds a single entry matching the ID or name 
     * in the store.
     * 
     * @param id    the entry ID
     * @param name  the entry name
     * @return  the entry
     * @exception ServerException
     */
	public abstract CertificateInfo findEntry(String id, String name) throws ServerException;

    /**
     * This method returns a list of all entries in the store.
     *
	 * @return the list of entries
     * @exception ServerException
	 */
    public abstract List listEntries() throws ServerException;
    
    /**
     * This method writes one entry store.
     * 
     * @param entry         the entry
     * @param writer        the XML output stream
     * @param currentDepth  the XML output stream tab depth
     */
    public abstract void writeEntry(CertificateInfo entry, PrintWriter writer, int currentDepth);
    
    /**
     * This factory method creates the appropriate store class
     * based on the store type.
     *
     * @param type  the store type
     * @return  the store class
     */
    public static XmlFileStore createStore(RecordType type) {
        // The checks run in this order and the first matching type wins. A type that matches none
        // returns null. This factory uses the constructors that take no directory.
        XmlFileStore store = null;
        if (type.isConfigSettings()) {
            store = new ConfigSettingsWriter();
        } else if (type.isJobSuspension()) {
            store = new JobSuspensionWriter();
        } else if (type.isKeys()) {
            store = new PgpKeyStore();
        } else if (type.isPartners()) {
            store = new PartnerStore();
        } else if (type.isSshKeys()) {
            store = new SshKeyStore();
        } else if (type.isSshCerts()) {
            store = new SshCertStore();
        } else if (type.isTransactions()) {
            store = new TransactionStore();
        } else if (type.isUsers()) {
            store = new UserStore();
        }
        return store;
    }
    
    /**
     * This factory method creates an XmlFile store object based on the store
     * type.
     *
     * @param type   the store type
     * @param configDir  the store directory
     * @return  the store object
     * @exception  ServerException
     */
    public static XmlFileStore createStore(RecordType type, File configDir)
                throws ServerException {
        // Same mapping as above, but each store is bound to the given directory, and its
        // constructor may throw ServerException. Returns null when no type matches, so callers
        // must check. Keep both factories in step when adding a store type.
        XmlFileStore store = null;
        if (type.isConfigSettings()) {
            store = new ConfigSettingsWriter(configDir);
        } else if (type.isJobSuspension()) {
            store = new JobSuspensionWriter(configDir);
        } else if (type.isKeys()) {
            store = new PgpKeyStore(configDir);
        } else if (type.isPartners()) {
            store = new PartnerStore(configDir);
        } else if (type.isSshKeys()) {
            store = new SshKeyStore(configDir);
        } else if (type.isSshCerts()) {
            store = new SshCertStore(configDir);
        } else if (type.isTransactions()) {
            store = new TransactionStore(configDir);
        } else if (type.isUsers()) {
            store = new UserStore(configDir);
        }
        return store;
    }
    
}
