// Stands in for the jscape class com.jscape.inet.ssh.util.KeyPairAssembler and hands the key
// reading to Apache MINA SSHD's key parsers: PEM (PKCS#1 RSA/DSA/EC, PKCS#8) and OpenSSH private
// keys, encrypted or not, and OpenSSH, RFC 4716 (SSH2) or PEM public keys. Encrypted PKCS#8 is first decrypted
// with the JDK, as MINA SSHD would need BouncyCastle's bcpkix for it.
package com.jscape.inet.ssh.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.sshd.common.NamedResource;
import org.apache.sshd.common.config.keys.FilePasswordProvider;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.common.config.keys.loader.KeyPairResourceParser;
import org.apache.sshd.common.config.keys.loader.openssh.OpenSSHKeyPairResourceParser;
import org.apache.sshd.common.config.keys.loader.pem.PEMResourceParserUtils;
import org.apache.sshd.common.config.keys.loader.ssh2.Ssh2PublicKeyEntryDecoder;

import com.jscape.inet.ssh.util.keyreader.FormatException;

public class KeyPairAssembler {
    private static final KeyPairResourceParser PRIVATE_KEYS =
            KeyPairResourceParser.aggregate(PEMResourceParserUtils.PROXY, OpenSSHKeyPairResourceParser.INSTANCE);
    private static final String[] PUBLIC_KEY_ALGORITHMS = {"RSA", "DSA", "EC", "Ed25519"};

    public KeyPairAssembler() {
    }

    /**
     * Reads one key from the stream and closes it. A private key gives the full pair; a public
     * key alone gives a pair whose private part is null. A null or empty passphrase means the
     * key is not encrypted.
     */
    public KeyPair restoreKeyPair(InputStream in, String passphrase) throws IOException, FormatException {
        byte[] data;
        try {
            data = in.readAllBytes();
        } finally {
            in.close();
        }
        List<String> lines = new ArrayList<>();
        for (String line : new String(data, StandardCharsets.UTF_8).split("\\r?\\n")) {
            if (!line.trim().isEmpty()) {
                lines.add(line.trim());
            }
        }
        FilePasswordProvider password = passphrase == null || passphrase.isEmpty()
                ? FilePasswordProvider.EMPTY : FilePasswordProvider.of(passphrase);
        try {
            if (!lines.isEmpty() && lines.get(0).equals("-----BEGIN ENCRYPTED PRIVATE KEY-----")) {
                lines = decryptPkcs8(lines, passphrase);
                password = FilePasswordProvider.EMPTY;
            }
            Collection<KeyPair> pairs = PRIVATE_KEYS.loadKeyPairs(null, NamedResource.ofName("key"), password, lines);
            if (pairs != null && !pairs.isEmpty()) {
                return pairs.iterator().next();
            }
            PublicKey publicKey = readPublicKey(lines);
            if (publicKey != null) {
                return new KeyPair(publicKey, null);
            }
        } catch (IOException | GeneralSecurityException | RuntimeException | LinkageError e) {
            // LinkageError: a parser wanted an optional library (e.g. BouncyCastle) that is absent.
            throw new FormatException("Cannot read SSH key: " + e, e);
        }
        throw new FormatException("No SSH key found");
    }

    /** Decrypts an "ENCRYPTED PRIVATE KEY" block into the lines of a plain "PRIVATE KEY" block. */
    private static List<String> decryptPkcs8(List<String> lines, String passphrase) throws IOException, GeneralSecurityException {
        if (passphrase == null || passphrase.isEmpty()) {
            throw new GeneralSecurityException("The key is encrypted and no passphrase was given");
        }
        EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(pemBody(lines));
        // For PBES2 the JDK names the real scheme (e.g. PBEWithHmacSHA256AndAES_256) in the parameters.
        String algorithm = info.getAlgName().equals("PBES2") ? info.getAlgParameters().toString() : info.getAlgName();
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE,
                SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(passphrase.toCharArray())),
                info.getAlgParameters());
        PKCS8EncodedKeySpec plain = info.getKeySpec(cipher);
        List<String> result = new ArrayList<>();
        result.add("-----BEGIN PRIVATE KEY-----");
        result.add(Base64.getEncoder().encodeToString(plain.getEncoded()));
        result.add("-----END PRIVATE KEY-----");
        return result;
    }

    /** The decoded Base64 between a PEM block's BEGIN and END lines. */
    private static byte[] pemBody(List<String> lines) {
        StringBuilder base64 = new StringBuilder();
        for (String line : lines.subList(1, lines.size())) {
            if (line.startsWith("-----END")) {
                break;
            }
            base64.append(line);
        }
        return Base64.getDecoder().decode(base64.toString());
    }

    /**
     * An OpenSSH public key line ("ssh-rsa AAAA... comment"), an RFC 4716 "SSH2 PUBLIC KEY" block
     * or a PEM "PUBLIC KEY" block.
     */
    private static PublicKey readPublicKey(List<String> lines) throws IOException, GeneralSecurityException {
        if (lines.isEmpty()) {
            return null;
        }
        if (lines.get(0).equals("-----BEGIN PUBLIC KEY-----")) {
            X509EncodedKeySpec spec = new X509EncodedKeySpec(pemBody(lines));
            for (String algorithm : PUBLIC_KEY_ALGORITHMS) {
                try {
                    return KeyFactory.getInstance(algorithm).generatePublic(spec);
                } catch (GeneralSecurityException e) {
                    // try the next algorithm
                }
            }
            throw new GeneralSecurityException("Unsupported public key algorithm");
        }
        if (lines.get(0).contains(Ssh2PublicKeyEntryDecoder.BEGIN_MARKER)) {
            return Ssh2PublicKeyEntryDecoder.INSTANCE.readPublicKey(null, NamedResource.ofName("key"), lines);
        }
        if (lines.size() == 1 && !lines.get(0).startsWith("-----")) {
            PublicKeyEntry entry = PublicKeyEntry.parsePublicKeyEntry(lines.get(0));
            return entry == null ? null
                    : entry.resolvePublicKey(null, Collections.emptyMap(), PublicKeyEntryResolver.FAILING);
        }
        return null;
    }
}
