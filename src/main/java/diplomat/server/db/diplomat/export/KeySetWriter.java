package diplomat.server.db.diplomat.export;

import diplomat.common.KeySet;
import diplomat.server.db.diplomat.export.reader.KeySetReader;
import diplomat.server.db.xml.XmlFileWriter;

import java.io.PrintWriter;

/**
 * The Diplomat KeySetWriter class is used to write a key set
 * to an XML file.
 *
 */
public class KeySetWriter extends XmlFileWriter {
    private KeySetReader keySetReader;

    /**
     * Default constructor.
     *
     */
    public KeySetWriter() {
        keySetReader = new KeySetReader();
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
        // Writes only the encryption and signature key names; no key data goes into this section.
        // value must be a KeySet.
        KeySet keySet = (KeySet)value;
        this.writer = writer;
        this.depth = currentDepth;
        startElement(name);
        depth++;
        writeElement("encryptionKeyName", keySet.getEncryptionKeyName());
        writeElement("signatureKeyName", keySet.getSignatureKeyName());
        depth--;
        endElement(name);
    }

}
