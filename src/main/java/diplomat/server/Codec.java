package diplomat.server;

import diplomat.common.ServerException;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes key data as Base64 text and encrypts the passphrases written into the XML snapshot.
 * <p>
 * Passphrases are encrypted with AES-GCM under a key that every server derives the same way, so
 * a snapshot taken on one server can be restored on another. This keeps them out of plain sight in
 * the file; it is not a secret from anyone who has this class. Use an encrypted backup
 * (CryptUtil) to protect a snapshot with a password of its own.
 */
public class Codec {
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom random = new SecureRandom();
    private static SecretKeySpec key;

    private Codec() {
    }

    /**
     * Encrypts a text; the result is Base64 text holding the IV and the ciphertext.
     */
    public static String encrypt(String plain) throws ServerException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return encode(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        } catch (GeneralSecurityException e) {
            throw new ServerException("Error encrypting text", e);
        }
    }

    /**
     * Decrypts a text made by encrypt.
     */
    public static String decrypt(String encrypted) throws ServerException {
        try {
            byte[] data = decode(encrypted);
            if (data.length < IV_LENGTH) {
                throw new ServerException("Encrypted text is too short");
            }
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ServerException("Error decrypting text", e);
        }
    }

    /**
     * Encodes binary data as Base64 text without line breaks.
     */
    public static String encode(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Decodes Base64 text; whitespace in the text is ignored.
     */
    public static byte[] decode(String text) throws ServerException {
        try {
            return Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new ServerException("Invalid Base64 data", e);
        }
    }

    private static synchronized SecretKeySpec getKey() throws GeneralSecurityException {
        if (key == null) {
            PBEKeySpec spec = new PBEKeySpec("diplomat.server.Codec".toCharArray(),
                    "Diplomat snapshot".getBytes(StandardCharsets.US_ASCII), 10000, 256);
            byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            key = new SecretKeySpec(raw, "AES");
        }
        return key;
    }
}
