package diplomat.common;

import java.security.KeyPair;
import java.security.interfaces.DSAKey;
import java.security.interfaces.RSAKey;

/** The algorithm of an SSH key pair. */
public enum KeyType {
    RSA,
    DSS;

    /** The type of the given key pair, or null when it is neither RSA nor DSA. */
    public static KeyType fromKeyPair(KeyPair keyPair) {
        if (keyPair == null) {
            return null;
        }
        if (keyPair.getPublic() instanceof RSAKey) {
            return RSA;
        }
        if (keyPair.getPublic() instanceof DSAKey) {
            return DSS;
        }
        return null;
    }
}
