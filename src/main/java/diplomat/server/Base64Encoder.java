package diplomat.server;

import java.util.Base64;

/**
 * Plain Base64 encoding (RFC 4648 alphabet, no line breaks), as the SSH public key export writes it.
 */
public class Base64Encoder {

    private Base64Encoder() {
    }

    /**
     * Encodes the data. The result holds only ASCII characters, so callers may split it into lines
     * at any byte offset.
     */
    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }
}
