package diplomat.server.db.diplomat.export.reader;

import diplomat.common.PgpKey;
import diplomat.common.SecretKey;
import diplomat.common.ServerException;

import org.w3c.dom.Element;

/**
 * The Diplomat KeyReader class reads OpenPGP keys from an XML file, as PgpKeyStore writes them:
 * publicKey and secretKey entries inside a keys section.
 *
 */
public class KeyReader extends EntryListReader {
    /**
     * Default constructor.
     *
     */
    public KeyReader() {
    }

    /**
     * This method reads one publicKey or secretKey element.
     *
     * @param  element  the entry element
     * @return  the PgpKey or SecretKey, or null for another element
     * @exception  ServerException
     */
    @Override
    public Object readEntry(Element element) throws ServerException {
        String tag = element.getTagName();
        PgpKey key;
        if ("secretKey".equals(tag)) {
            SecretKey secretKey = new SecretKey();
            secretKey.setPassphrase(passphrase(element, "passphrase"));
            key = secretKey;
        } else if ("publicKey".equals(tag)) {
            key = new PgpKey();
        } else {
            return null;
        }
        key.setTimestamp(XmlElements.longValue(element, "timestamp", 0L));
        key.setLastUser(XmlElements.text(element, "lastUser"));
        key.setName(XmlElements.text(element, "name"));
        key.setDeleted(XmlElements.bool(element, "deleted", false));
        key.setIdLong(XmlElements.longValue(element, "id", 0L));
        key.setUseDfltSymAlgs(XmlElements.bool(element, "useDfltSymAlgs", false));
        key.setPgp56(XmlElements.bool(element, "pgp56", false));
        for (Element subkeyElement : XmlElements.children(element, "subkey")) {
            key.getSubkeys().add(readSubkey(subkeyElement));
        }
        key.setKeyData(XmlElements.binary(element, "keyData"));
        key.setComplete(XmlElements.bool(element, "updatedToV40", false));
        return key;
    }

    /**
     * This method reads one subkey element: a SecretKey when it carries a
     * passphrase, else a PgpKey.
     *
     * @param  element  the subkey element
     * @return  the subkey
     * @exception  ServerException
     */
    private PgpKey readSubkey(Element element) throws ServerException {
        PgpKey subkey;
        if (XmlElements.child(element, "subkeyPassphrase") != null) {
            SecretKey secretSubkey = new SecretKey();
            secretSubkey.setPassphrase(passphrase(element, "subkeyPassphrase"));
            subkey = secretSubkey;
        } else {
            subkey = new PgpKey();
        }
        subkey.setName(XmlElements.text(element, "subkeyName"));
        subkey.setIdLong(XmlElements.longValue(element, "subkeyId", 0L));
        return subkey;
    }

    /**
     * This method reads an encrypted passphrase; an absent element (the
     * writer leaves it out when encrypting failed) gives an empty passphrase.
     */
    private static char[] passphrase(Element element, String name) throws ServerException {
        char[] passphrase = XmlElements.passphrase(element, name);
        return passphrase == null ? new char[0] : passphrase;
    }

    /**
     * A key matches by its name (its Diplomat key id) or by its OpenPGP key
     * id in decimal.
     */
    @Override
    protected boolean matches(Object entry, String id, String name) {
        PgpKey key = (PgpKey) entry;
        return XmlElements.matches(id, name, key.getId(), key.getName())
                || (id != null && id.equals(Long.toString(key.getIdLong())));
    }

}
