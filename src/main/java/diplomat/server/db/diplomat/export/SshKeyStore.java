package diplomat.server.db.diplomat.export;

import diplomat.common.CertificateInfo;
import diplomat.common.ServerException;
import diplomat.common.SshKey;
import diplomat.server.Codec;
import diplomat.server.db.diplomat.export.reader.SshKeyReader;
import diplomat.server.log.Logger;
import diplomat.server.managers.SshKeyManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.spec.EncodedKeySpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The Diplomat SshKeyStore class is used to read and write an SSH
 * key list to an XML file.
 *
 */
public class SshKeyStore extends XmlFileStore {
    private SshKeyReader sshKeyIndex;
    /**
     * One manager is shared by all instances and fetched when the class loads.
     */
    private static SshKeyManager sshKeyManager;

    static {
        sshKeyManager = SshKeyManager.getInstance();
    }
    
    /**
     * Default constructor.
     *
     */
    public SshKeyStore() {
        sshKeyIndex = new SshKeyReader();
    }
    
    /**
     * Constructor.
     *
     * @param  configDir  the directory of the store file
     * @exception  ServerException
     */
    public SshKeyStore(File configDir) throws ServerException {
        super(configDir, "sshKeys.xml", "SSH keys");
        sshKeyIndex = new SshKeyReader();
    }

    /**
     * This method creates an empty store file.
     *
     * @exception  IOException
     */
    @Override
    protected void createEmptyFile() throws IOException {
        // Writes an sshKeys section with no entries, giving later loads a valid but empty store.
        writeSshKeys(new ArrayList());
    }

    /**
     * This method finds a single key matching the ID or name 
     * in the key store.
     * 
     * @param id    the key ID
     * @param name  the key name
     * @return  the key
     * @exception ServerException
     */
	@Override
	public SshKey findEntry(String id, String name) throws ServerException {
        // Returns only the first match, or null when there is no match or no list.
        sshKeyIndex.load(id, name);
        List keys = sshKeyIndex.getIndex();
        if (keys != null && keys.size() >= 1) {
            return (SshKey)keys.get(0);
        }
		return null;
	}

    /**
     * This method returns a list of all SSH keys in the key store.
     *
	 * @return the list of keys
     * @exception ServerException
	 */
    @Override
    public List listEntries() throws ServerException {
        sshKeyIndex.load(file, "SSH keys");
        return sshKeyIndex.getIndex();
    }
    
    /**
     * This method writes one SSH key entry to the key store.
     * 
     * @param key  the SSH key
     * @param writer  the XML output stream
     * @param currentDepth  the XML output stream tab depth
     */
    @Override
    public void writeEntry(CertificateInfo key, PrintWriter writer, int currentDepth) {
        // Takes over the caller's stream and depth; the caller keeps ownership and closes the
        // stream.
        this.writer = writer;
        this.depth = currentDepth;
        writeSshKey((SshKey)key);
    }

    /**
     * This method returns the index of the SSH key store file.
     *
     * @return  the SSH key store index
     */
    public SshKeyReader getSshKeyIndex() {
        return sshKeyIndex;
    }

    /**
     * This method writes database values to an XML file.
     *
     * @param  value        the object with the data
     * @param  name         the XML element name
     * @param  writer       the XML output stream
     * @param  currentDepth the XML output stream tab depth
     */
    public void writeSection(Object value, String name, PrintWriter writer, int currentDepth) {
        // keys must be non-null; an empty list still produces the section element. Each key is
        // written one level deeper than the section.
        List keys = (List)value;
        this.writer = writer;
        this.depth = currentDepth;
        startElement(name);
        for (Iterator i=keys.iterator(); i.hasNext(); ) {
            SshKey key = (SshKey)i.next();
            depth++;
            writeSshKey(key);
            depth--;
        }
        endElement(name);
    }

    /**
     * This method writes the SSH keys database values to an XML file.
     * @param   keys  the keys
     * @exception  IOException
     */
    public void writeSshKeys(List keys) throws IOException {
        writeSshKeys(keys, null);
    }
    
    /**
     * This method writes the SSH keyrings database values to an XML file.
     * @param   signers  the signers
     * @param   validators  the validators
     * @exception  IOException
     */
    public void writeSshKeys(List signers, List validators) throws IOException {
        // Initialize this SSH key XML file.
        beginFile("SSH keys");

        PrintWriter writer = null;
        List keys = null;
        try {
            if (validators != null && validators.size() > 0) {
                // Copies into a new list so the caller's signer list is never modified; validators
                // follow the signers in file order.
                keys = new ArrayList(signers);
                keys.addAll(validators);
            } else {
                keys = signers;
            }
            // FileWriter truncates the existing store file before the section is written.
            writer = new PrintWriter(new FileWriter(file));
            writeSection(keys, "sshKeys", writer, 0);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * This method writes one SSH key entry to an XML file.
     * 
     * @param key  the SSH key
     */
    private void writeSshKey(SshKey key) {
        startElement("sshKey");
        depth++;
        writeElement("timestamp", Long.toString(key.getTimestamp()));
        writeElement("lastUser", key.getLastUser());
        writeElement("name", key.getName());
        writeElement("deleted", Boolean.toString(key.isDeleted()));
        writeElement("keyType", key.getKeyType().toString());
        writeElement("bitStrength", Integer.toString(key.getBitStrength()));
        writeElement("updatedToV35", Boolean.toString(key.isUpdatedToV35()));
        // Unlike transaction passphrases, this element is written even when the passphrase is
        // empty. If encryption fails, the failure is logged and the element left out.
        try {
            writeElement("passphrase", Codec.encrypt(new String(key.getPassphrase())));
        } catch (ServerException sex) {
            Logger.error("Error encrypting SSH key passphrase", sex);
        }
        // One try block covers all six key elements. A failure part way through keeps the elements
        // already written and skips the rest; for example, a private key failure still leaves the
        // public elements in place.
        try {
            writeElement("publicAlgorithm", sshKeyManager.getPublicKeyAlgorithm(key));
            EncodedKeySpec publicKey = sshKeyManager.getPublicKeySpec(key);
            // The key spec class name is stored next to the encoded bytes, so each half records
            // its own encoding type.
            writeElement("publicKeyspecClass", publicKey.getClass().getName());
            writeElement("publicKeyspecData", Codec.encode(publicKey.getEncoded()));
            writeElement("privateAlgorithm", sshKeyManager.getPrivateKeyAlgorithm(key));
            EncodedKeySpec privateKey = sshKeyManager.getPrivateKeySpec(key);
            writeElement("privateKeyspecClass", privateKey.getClass().getName());
            // The private key is encrypted like the passphrase, so the file never shows it.
            writeElement("privateKeyspecData", Codec.encrypt(Codec.encode(privateKey.getEncoded())));
        } catch (ServerException sex) {
            Logger.error("Error encrypting SSH key data", sex);
        }
        depth--;
        endElement("sshKey");
    }

}
