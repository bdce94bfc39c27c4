package diplomat.server.db.diplomat.export.reader;

import diplomat.common.KeySet;

import org.w3c.dom.Element;

/**
 * The Diplomat KeySetReader class reads a partner's key set section of an XML file, as KeySetWriter writes it.
 *
 */
public class KeySetReader {
    /**
     * Default constructor.
     *
     */
    public KeySetReader() {
    }

    /**
     * This method reads a key set section: the names of the encryption and
     * signature keys. An absent name keeps the key set's "no key" default.
     *
     * @param  section  the keySet element, or null
     * @return  the key set, or null when there is no section
     */
    public KeySet readSection(Element section) {
        if (section == null) {
            return null;
        }
        KeySet keySet = new KeySet();
        String encryptionKey = XmlElements.text(section, "encryptionKeyName");
        if (encryptionKey != null) {
            keySet.setPublicKeyId(encryptionKey);
        }
        String signatureKey = XmlElements.text(section, "signatureKeyName");
        if (signatureKey != null) {
            keySet.setSecretKeyId(signatureKey);
        }
        return keySet;
    }

}
