package diplomat.server.db.diplomat.export;

import diplomat.common.CertificateInfo;
import diplomat.common.PgpKey;
import diplomat.common.SecretKey;
import diplomat.common.ServerException;
import diplomat.server.Codec;
import diplomat.server.db.diplomat.export.reader.KeyReader;
import diplomat.server.log.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The Diplomat PgpKeyStore class is used to read and write a key list to
 * an XML file.
 *
 */
public class PgpKeyStore extends XmlFileStore {
    /**
     * Used by findEntry and listEntries; getKeyIndex hands out this same instance.
     */
    private KeyReader keyIndex;

    /**
     * Default constructor.
     *
     */
    public PgpKeyStore() {
        keyIndex = new KeyReader();
    }
    
    /**
     * Constructor.
     *
     * @param  configDir  the directory of the store file
     * @exception  ServerException
     */
    public PgpKeyStore(File configDir) throws ServerException {
        super(configDir, "keys.xml", "Keys");
        keyIndex = new KeyReader();
    }

    /**
     * This method creates an empty store file.
     *
     * @exception  IOException
     */
    @Override
    protected void createEmptyFile() throws IOException {
        // Writes a keys section with no entries, giving later loads a valid but empty store.
        writeKeys(new ArrayList());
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
	public PgpKey findEntry(String id, String name) throws ServerException {
        // Returns only the first match, or null when there is no match or no list.
        keyIndex.load(id, name);
        List keys = keyIndex.getIndex();
        if (keys != null && keys.size() >= 1) {
            return (PgpKey)keys.get(0);
        }
		return null;
	}

    /**
     * This method returns a list of all keys in the key store.
     *
	 * @return the list of keys
     * @exception ServerException
	 */
    @Override
    public List listEntries() throws ServerException {
        // Loads from the store file on every call.
        keyIndex.load(file, "Keys");
        return keyIndex.getIndex();
    }
    
    /**
     * This method writes one key entry to the key store.
     * 
     * @param key  the PGP key
     * @param writer  the XML output stream
     * @param currentDepth  the XML output stream tab depth
     */
    @Override
    public void writeEntry(CertificateInfo key, PrintWriter writer, int currentDepth) {
        // Takes over the caller's stream and depth; the caller keeps ownership and closes the
        // stream.
        this.writer = writer;
        this.depth = currentDepth;
        writeKey((PgpKey)key);
    }
    
    /**
     * This method returns the index of the key store file.
     *
     * @return  the key store index
     */
    public KeyReader getKeyIndex() {
        return keyIndex;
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
            PgpKey key = (PgpKey)i.next();
            depth++;
            writeKey(key);
            depth--;
        }
        endElement(name);
    }

    /**
     * This method writes the keyrings database values to an XML file.
     * @param   keys  the keys
     * @exception  IOException
     */
    public void writeKeys(List keys) throws IOException {
        writeKeys(keys, null);
    }
    
    /**
     * This method writes the keyrings database values to an XML file.
     * @param   publicKeys  the public keys
     * @param   secretKeys  the secret keys
     * @exception  IOException
     */
    public void writeKeys(List publicKeys, List secretKeys) throws IOException {
        // Initialize this key XML file.
        beginFile("Keys");

        PrintWriter writer = null;
        List keys = null;
        try {
            if (secretKeys != null && secretKeys.size() > 0) {
                // Copies into a new list so the caller's public key list is never modified; secret
                // keys follow the public ones in file order.
                keys = new ArrayList(publicKeys);
                keys.addAll(secretKeys);
            } else {
                // With no secret keys the public list is written as given; writeKeys(list) always
                // takes this path.
                keys = publicKeys;
            }
            // FileWriter truncates the existing store file before the section is written.
            writer = new PrintWriter(new FileWriter(file));
            writeSection(keys, "keys", writer, 0);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }
    
    /**
     * This method writes one key entry to an XML file.
     * 
     * @param key  the PGP key
     */
    private void writeKey(PgpKey key) {
        // The element name records whether the entry is a secret key; every other field is shared
        // by both kinds.
        String elementName = (key instanceof SecretKey) ? "secretKey" : "publicKey";
        startElement(elementName);
        depth++;
        writeElement("timestamp", Long.toString(key.getTimestamp()));
        writeElement("lastUser", key.getLastUser());
        writeElement("name", key.getName());
        writeElement("deleted", Boolean.toString(key.isDeleted()));
        writeElement("id", Long.toString(key.getIdLong()));
        writeElement("useDfltSymAlgs", Boolean.toString(key.isUseDfltSymAlgs()));
        writeElement("pgp56", Boolean.toString(key.isPgp56()));
        if (key instanceof SecretKey) {
            try {
                // A passphrase that fails to encrypt is logged and its element left out; the rest
                // of the key is still written.
                writeElement("passphrase", 
                             Codec.encrypt(new String(((SecretKey)key).getPassphrase())));
            } catch (ServerException sex) {
                Logger.error("Error encrypting master key passphrase", sex);
            }
        }
        // Subkeys go between the flags and keyData; a secret subkey also carries its own encrypted
        // passphrase.
        for (Iterator it = key.getSubkeys().iterator(); it.hasNext(); ) {
            PgpKey subkey = (PgpKey)it.next();
            startElement("subkey");
            depth++;
            writeElement("subkeyName", subkey.getName());
            writeElement("subkeyId", Long.toString(subkey.getIdLong()));
            if (subkey instanceof SecretKey) {
                try {
                    writeElement("subkeyPassphrase", 
                                 Codec.encrypt(new String(((SecretKey)subkey).getPassphrase())));
                } catch (ServerException sex) {
                    Logger.error("Error encrypting subkey passphrase", sex);
                }
            }
            depth--;
            endElement("subkey");
        }
        writeBinary("keyData", key.getKeyData());
        writeElement("updatedToV40", Boolean.toString(key.isUpdatedToV40()));
        depth--;
        endElement(elementName);
    }

}
