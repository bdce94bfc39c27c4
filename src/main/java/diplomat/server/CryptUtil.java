package diplomat.server;

import diplomat.common.ServerException;
import diplomat.server.log.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts and decrypts backup files with a password.
 * <p>
 * An encrypted file names its own algorithm: it starts with a marker, then the algorithm name,
 * the PBKDF2 salt and iteration count and the cipher's IV; the CBC ciphertext follows, and an
 * HMAC-SHA256 of everything before it ends the file, so a wrong password or a damaged file is
 * reported rather than decrypted to garbage. The algorithms are AES (128, 192 or 256-bit key),
 * Blowfish and DESede; an empty name means AES-256.
 */
public class CryptUtil {
    private static final byte[] MAGIC = "DIPLOMAT-CRYPT\n".getBytes(StandardCharsets.US_ASCII);
    private static final int FORMAT_VERSION = 1;
    private static final int SALT_LENGTH = 16;
    private static final int ITERATIONS = 65536;
    private static final int MAC_LENGTH = 32;
    private static final SecureRandom random = new SecureRandom();

    private CryptUtil() {
    }

    /**
     * Whether the file starts with the marker of an encrypted backup file. An unreadable file is
     * reported as not encrypted.
     */
    public static boolean isEncrypted(File file) {
        byte[] start = new byte[MAGIC.length];
        try (InputStream in = new FileInputStream(file)) {
            return in.readNBytes(start, 0, start.length) == start.length && Arrays.equals(start, MAGIC);
        } catch (IOException e) {
            Logger.error("Cannot read " + file.getAbsolutePath() + " to check its encryption", e);
            return false;
        }
    }

    /**
     * Encrypts the plain file into the output file with a key derived from the password.
     *
     * @param plain      the file to encrypt
     * @param out        the encrypted file (overwritten)
     * @param password   the password
     * @param algorithm  the algorithm name; null or empty for AES-256
     */
    public static void encrypt(File plain, File out, String password, String algorithm) throws IOException, ServerException {
        if (password == null || password.length() == 0) {
            throw new ServerException("No encryption key given for the encrypted backup");
        }
        String name = (algorithm == null || algorithm.trim().length() == 0) ? "AES-256" : algorithm.trim();
        Algorithm alg = Algorithm.of(name);
        try {
            byte[] salt = new byte[SALT_LENGTH];
            random.nextBytes(salt);
            byte[][] keys = deriveKeys(password.toCharArray(), salt, ITERATIONS, alg.keyLength);
            Cipher cipher = Cipher.getInstance(alg.cipher + "/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keys[0], alg.cipher));
            byte[] iv = cipher.getIV();

            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(buffer);
            data.write(MAGIC);
            data.writeInt(FORMAT_VERSION);
            data.writeUTF(name);
            data.writeInt(ITERATIONS);
            data.writeShort(salt.length);
            data.write(salt);
            data.writeShort(iv.length);
            data.write(iv);
            data.write(cipher.doFinal(Files.readAllBytes(plain.toPath())));
            data.flush();
            byte[] body = buffer.toByteArray();
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(keys[1], "HmacSHA256"));
            buffer.write(mac.doFinal(body));
            Files.write(out.toPath(), buffer.toByteArray());
        } catch (GeneralSecurityException e) {
            throw new ServerException("Error encrypting backup file with " + name, e);
        }
    }

    /**
     * Decrypts an encrypted backup file into a new temporary file, which the caller deletes.
     *
     * @param encrypted  the encrypted file
     * @param password   the password
     * @return  the decrypted temporary file
     */
    public static File decrypt(File encrypted, char[] password) throws ServerException {
        File out = null;
        try {
            byte[] all = Files.readAllBytes(encrypted.toPath());
            if (all.length < MAGIC.length + MAC_LENGTH || !Arrays.equals(Arrays.copyOf(all, MAGIC.length), MAGIC)) {
                throw new ServerException("Not an encrypted backup file: " + encrypted.getAbsolutePath());
            }
            DataInputStream data = new DataInputStream(new ByteArrayInputStream(all, MAGIC.length, all.length - MAGIC.length - MAC_LENGTH));
            int version = data.readInt();
            if (version != FORMAT_VERSION) {
                throw new ServerException("Unknown encrypted backup file format " + version);
            }
            Algorithm alg = Algorithm.of(data.readUTF());
            int iterations = data.readInt();
            byte[] salt = new byte[data.readUnsignedShort()];
            data.readFully(salt);
            byte[] iv = new byte[data.readUnsignedShort()];
            data.readFully(iv);
            int bodyEnd = all.length - MAC_LENGTH;
            int cipherStart = bodyEnd - data.available();

            byte[][] keys = deriveKeys(password, salt, iterations, alg.keyLength);
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(keys[1], "HmacSHA256"));
            mac.update(all, 0, bodyEnd);
            if (!MessageDigest.isEqual(mac.doFinal(), Arrays.copyOfRange(all, bodyEnd, all.length))) {
                throw new ServerException("Wrong password, or the encrypted backup file is damaged");
            }
            Cipher cipher = Cipher.getInstance(alg.cipher + "/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keys[0], alg.cipher), new IvParameterSpec(iv));
            byte[] plain = cipher.doFinal(all, cipherStart, bodyEnd - cipherStart);
            out = File.createTempFile("decrypt", null, ServerPaths.getTempDirectory());
            Files.write(out.toPath(), plain);
            return out;
        } catch (IOException | GeneralSecurityException e) {
            if (out != null) {
                out.delete();
            }
            throw new ServerException("Error decrypting backup file " + encrypted.getAbsolutePath(), e);
        }
    }

    /**
     * Derives the cipher key and the MAC key from the password.
     */
    private static byte[][] deriveKeys(char[] password, byte[] salt, int iterations, int keyLength) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, (keyLength + MAC_LENGTH) * 8);
        byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        spec.clearPassword();
        return new byte[][] { Arrays.copyOf(raw, keyLength), Arrays.copyOfRange(raw, keyLength, raw.length) };
    }

    /**
     * The algorithms an encrypted backup may name: the JDK cipher and its key length in bytes.
     */
    private static final class Algorithm {
        final String cipher;
        final int keyLength;

        private Algorithm(String cipher, int keyLength) {
            this.cipher = cipher;
            this.keyLength = keyLength;
        }

        static Algorithm of(String name) throws ServerException {
            String n = name.toUpperCase().replace("_", "-");
            if (n.equals("AES") || n.equals("AES-256") || n.equals("AES256")) {
                return new Algorithm("AES", 32);
            } else if (n.equals("AES-192") || n.equals("AES192")) {
                return new Algorithm("AES", 24);
            } else if (n.equals("AES-128") || n.equals("AES128")) {
                return new Algorithm("AES", 16);
            } else if (n.equals("BLOWFISH")) {
                return new Algorithm("Blowfish", 16);
            } else if (n.equals("DESEDE") || n.equals("3DES") || n.equals("TRIPLEDES") || n.equals("TRIPLE-DES")) {
                return new Algorithm("DESede", 24);
            }
            throw new ServerException("Unknown backup encryption algorithm: " + name);
        }
    }
}
