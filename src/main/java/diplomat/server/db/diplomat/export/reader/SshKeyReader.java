package diplomat.server.db.diplomat.export.reader;

import diplomat.common.KeyType;
import diplomat.common.ServerException;
import diplomat.common.SshKey;
import diplomat.server.Codec;

import org.w3c.dom.Element;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * The Diplomat SshKeyReader class reads SSH keys from an XML file, as SshKeyStore writes them:
 * sshKey entries inside an sshKeys section, each key pair as the algorithm, the key spec class
 * and the encoded key of each half, the private one encrypted.
 *
 */
public class SshKeyReader extends EntryListReader {
    /**
     * Default constructor.
     *
     */
    public SshKeyReader() {
    }

    /**
     * This method reads one sshKey element.
     *
     * @param  element  the entry element
     * @return  the SSH key, or null for another element
     * @exception  ServerException
     */
    @Override
    public Object readEntry(Element element) throws ServerException {
        if (!"sshKey".equals(element.getTagName())) {
            return null;
        }
        SshKey key = new SshKey();
        key.setTimestamp(XmlElements.longValue(element, "timestamp", 0L));
        key.setLastUser(XmlElements.text(element, "lastUser"));
        key.setAlias(XmlElements.text(element, "name"));
        key.setDeleted(XmlElements.bool(element, "deleted", false));
        String keyType = XmlElements.text(element, "keyType");
        if (keyType != null) {
            try {
                key.setKeyType(KeyType.valueOf(keyType.trim()));
            } catch (IllegalArgumentException e) {
                throw new ServerException("Unknown type " + keyType + " of SSH key " + key.getAlias());
            }
        }
        key.setBitStrength(XmlElements.integer(element, "bitStrength", 0));
        key.setUpToDate(XmlElements.bool(element, "updatedToV35", false));
        char[] passphrase = XmlElements.passphrase(element, "passphrase");
        key.setPassphrase(passphrase == null ? new char[0] : passphrase);
        // The writer leaves out the key elements it could not write; a key pair is made only when
        // both halves are there.
        if (XmlElements.child(element, "publicKeyspecData") != null
                && XmlElements.child(element, "privateKeyspecData") != null) {
            try {
                PublicKey publicKey = KeyFactory.getInstance(XmlElements.text(element, "publicAlgorithm").trim())
                        .generatePublic(keySpec(element, "publicKeyspecClass", "publicKeyspecData", false));
                PrivateKey privateKey = KeyFactory.getInstance(XmlElements.text(element, "privateAlgorithm").trim())
                        .generatePrivate(keySpec(element, "privateKeyspecClass", "privateKeyspecData", true));
                key.setKeyPair(new KeyPair(publicKey, privateKey));
            } catch (GeneralSecurityException | RuntimeException e) {
                throw new ServerException("Error reading the key pair of SSH key " + key.getAlias()
                        + ": " + e.getMessage(), e);
            }
        }
        return key;
    }

    /**
     * This method makes the key spec of one half of the key pair: an
     * instance of the class written, over the encoded key.
     */
    private static EncodedKeySpec keySpec(Element element, String classElement, String dataElement,
                                          boolean privateHalf) throws ServerException {
        byte[] data;
        try {
            // The private key is written encrypted; an older file holds it only encoded.
            data = privateHalf ? Codec.decode(Codec.decrypt(XmlElements.text(element, dataElement).trim()))
                    : XmlElements.binary(element, dataElement);
        } catch (ServerException e) {
            data = XmlElements.binary(element, dataElement);
        }
        String className = XmlElements.text(element, classElement);
        if (className == null) {
            return privateHalf ? new PKCS8EncodedKeySpec(data) : new X509EncodedKeySpec(data);
        }
        className = className.trim();
        if (className.equals(PKCS8EncodedKeySpec.class.getName())) {
            return new PKCS8EncodedKeySpec(data);
        }
        if (className.equals(X509EncodedKeySpec.class.getName())) {
            return new X509EncodedKeySpec(data);
        }
        try {
            Class specClass = Class.forName(className);
            if (!EncodedKeySpec.class.isAssignableFrom(specClass)) {
                throw new ServerException(className + " is not a key spec");
            }
            return (EncodedKeySpec) specClass.getConstructor(byte[].class).newInstance(data);
        } catch (ReflectiveOperationException e) {
            throw new ServerException("Cannot make key spec " + className, e);
        }
    }

    /**
     * A key matches by its alias, as ID or name.
     */
    @Override
    protected boolean matches(Object entry, String id, String name) {
        SshKey key = (SshKey) entry;
        return XmlElements.matches(id, name, key.getAlias(), key.getAlias());
    }

}
