package diplomat.server.store.impl;

import diplomat.common.KeyCreationParams;
import diplomat.common.KeyIdFormatter;
import diplomat.common.KeyImportRequest;
import diplomat.common.KeyReference;
import diplomat.common.Partner;
import diplomat.common.PgpKey;
import diplomat.common.SecretKey;
import diplomat.common.ServerException;
import diplomat.common.exceptions.InvalidPassphraseException;
import diplomat.model.Direction;
import diplomat.server.job.Transaction;
import diplomat.server.log.Logger;
import diplomat.server.store.Folder;
import diplomat.server.store.MailStore;
import diplomat.server.store.Quota;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.bcpg.ArmoredInputStream;
import org.bouncycastle.bcpg.ArmoredOutputStream;
import org.bouncycastle.bcpg.CompressionAlgorithmTags;
import org.bouncycastle.bcpg.HashAlgorithmTags;
import org.bouncycastle.bcpg.PublicKeyAlgorithmTags;
import org.bouncycastle.bcpg.SignatureSubpacketTags;
import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.bcpg.sig.Features;
import org.bouncycastle.bcpg.sig.KeyFlags;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPCompressedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedData;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPException;
import org.bouncycastle.openpgp.PGPKeyPair;
import org.bouncycastle.openpgp.PGPKeyRingGenerator;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPLiteralDataGenerator;
import org.bouncycastle.openpgp.PGPMarker;
import org.bouncycastle.openpgp.PGPOnePassSignature;
import org.bouncycastle.openpgp.PGPOnePassSignatureList;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPPublicKeyRing;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRing;
import org.bouncycastle.openpgp.PGPSignature;
import org.bouncycastle.openpgp.PGPSignatureGenerator;
import org.bouncycastle.openpgp.PGPSignatureList;
import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.bouncycastle.openpgp.PGPSignatureSubpacketVector;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.jcajce.JcaPGPObjectFactory;
import org.bouncycastle.openpgp.operator.KeyFingerPrintCalculator;
import org.bouncycastle.openpgp.operator.PBESecretKeyDecryptor;
import org.bouncycastle.openpgp.operator.PBESecretKeyEncryptor;
import org.bouncycastle.openpgp.operator.PGPDigestCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentSignerBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPContentVerifierBuilderProvider;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcaPGPKeyPair;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePGPDataEncryptorBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyDataDecryptorFactoryBuilder;
import org.bouncycastle.openpgp.operator.jcajce.JcePublicKeyKeyEncryptionMethodGenerator;

/**
 * The OpenPGP key store and engine behind MailStore, written with bouncycastle. A key is a
 * PgpKey record: a public key, or a SecretKey for a key pair. The key material lives in the
 * record itself: getKeyData() holds the encoded key ring
 * (the public key ring of a public key, the secret key ring of a key pair, protected by the
 * record's passphrase), so a ring is rebuilt from the record whenever it is needed. The store
 * also keeps the live keys the key manager opens, by Diplomat key id, to find the key pair a
 * received file is encrypted to and the key that signed it.
 */
public class MailStoreImpl implements MailStore {

    private static final String PROVIDER = BouncyCastleProvider.PROVIDER_NAME;

    /** The record version of keys in the current (V4.0) format. */
    private static final int KEY_VERSION = 4;

    /** The key size used when a request names none (or one too small to be safe). */
    private static final int DEFAULT_BITS = 2048;

    private static final int MIN_BITS = 1024;

    /** Above this, a key expiry given as a long is a date in milliseconds, not a number of seconds. */
    private static final long EPOCH_MILLIS_THRESHOLD = 100000000000L;

    private static final int BUFFER_SIZE = 1 << 16;

    // The key factories of the SSH key store and the OpenPGP engine come from bouncycastle
    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    private final KeyFingerPrintCalculator fingerprints = new JcaKeyFingerprintCalculator();

    private final SecureRandom random = new SecureRandom();

    /** The live keys opened by the key manager, by Diplomat key id. */
    private final Map<String, PgpKey> opened = new LinkedHashMap<String, PgpKey>();

    /**
     * What decrypt found in a file: whether it was encrypted and signed, and by which key.
     */
    public static class Decoded {

        private boolean encrypted;
        private boolean signed;
        private boolean verified;
        private long signerKeyId;

        /** The file was encrypted (and has been decrypted). */
        public boolean isEncrypted() {
            return encrypted;
        }

        /** The signature was checked against its key and is good. */
        public boolean isVerified() {
            return verified;
        }

        /** The OpenPGP key id of the key that signed the file, or 0. */
        public long getSignerKeyId() {
            return signerKeyId;
        }
    }

    /**
     * Closes the key store: every opened key is forgotten (the key manager does this before a
     * restore, then opens the restored keys again).
     */
    @Override
    public void closeAllKeys() {
        synchronized (opened) {
            opened.clear();
        }
    }

    /**
     * Generates a key pair: an RSA master key that certifies and signs and an RSA subkey that
     * encrypts, both protected by the passphrase.
     * @param replaced The key pair this one replaces, or null (the key manager archives it)
     * @param newKeyId The Diplomat key id of the new key
     * @param params The key creation settings (may be null: RSA, AES-256, SHA-256, ZLIB)
     * @param bits The key size in bits
     * @param owner The owner's name, the key's OpenPGP user id
     * @param newPassphrase The new key's passphrase
     * @param expiry The expiry: 0 or less for none, else seconds from now, or a date in milliseconds
     * @return The new key pair record
     */
    @Override
    public SecretKey createKeyPair(SecretKey replaced, String newKeyId, KeyCreationParams params, int bits, String owner, char[] newPassphrase, long expiry) {
        String keyId = newKeyId;
        if (keyId == null && replaced != null) {
            keyId = replaced.getId();
        }
        if (keyId == null || keyId.length() == 0) {
            throw new ServerException("A new key needs a key id");
        }
        String userId = (owner == null || owner.trim().length() == 0) ? keyId : owner;
        char[] passphrase = newPassphrase == null ? new char[0] : newPassphrase;
        Date now = new Date();
        long validSeconds = validSeconds(expiry, now);
        try {
            PGPKeyPair master = new JcaPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, generateRsa(bits), now);
            PGPKeyPair encryption = new JcaPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, generateRsa(bits), now);

            PGPSignatureSubpacketGenerator masterPackets = new PGPSignatureSubpacketGenerator();
            masterPackets.setKeyFlags(true, KeyFlags.CERTIFY_OTHER | KeyFlags.SIGN_DATA);
            masterPackets.setPreferredSymmetricAlgorithms(false, new int[] {
                    SymmetricKeyAlgorithmTags.AES_256, SymmetricKeyAlgorithmTags.AES_192,
                    SymmetricKeyAlgorithmTags.AES_128 });
            masterPackets.setPreferredHashAlgorithms(false, new int[] {
                    HashAlgorithmTags.SHA256, HashAlgorithmTags.SHA512, HashAlgorithmTags.SHA384,
                    HashAlgorithmTags.SHA224 });
            masterPackets.setPreferredCompressionAlgorithms(false, new int[] {
                    CompressionAlgorithmTags.ZLIB, CompressionAlgorithmTags.ZIP,
                    CompressionAlgorithmTags.UNCOMPRESSED });
            masterPackets.setFeature(false, Features.FEATURE_MODIFICATION_DETECTION);
            if (validSeconds > 0) {
                masterPackets.setKeyExpirationTime(false, validSeconds);
            }

            PGPSignatureSubpacketGenerator subPackets = new PGPSignatureSubpacketGenerator();
            subPackets.setKeyFlags(true, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);
            if (validSeconds > 0) {
                subPackets.setKeyExpirationTime(false, validSeconds);
            }

            PGPKeyRingGenerator generator = new PGPKeyRingGenerator(PGPSignature.POSITIVE_CERTIFICATION,
                    master, userId, checksumCalculator(), masterPackets.generate(), null,
                    new JcaPGPContentSignerBuilder(master.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256)
                            .setProvider(PROVIDER),
                    encryptor(passphrase));
            generator.addSubKey(encryption, subPackets.generate(), null);
            PGPSecretKeyRing ring = generator.generateSecretKeyRing();
            return toRecord(ring, keyId, passphrase);
        } catch (PGPException e) {
            throw new ServerException("Key pair " + keyId + " could not be created: " + e.getMessage(), e);
        }
    }

    /**
     * Adds an RSA encryption subkey to a key pair, in place: the key's ring and subkeys change.
     * @param keyPair The key pair
     * @param bits The subkey's size in bits
     * @param keyPassphrase The key pair's passphrase, which unlocks the master key and protects the subkey
     * @param expiryDate The subkey's expiry date, or null to use expiry
     * @param expiry The expiry when no date is given (as for createKeyPair)
     */
    @Override
    public void addSubkey(SecretKey keyPair, int bits, char[] keyPassphrase, Date expiryDate, long expiry) {
        char[] passphrase = keyPassphrase == null ? new char[0] : keyPassphrase;
        PGPSecretKeyRing ring = secretRing(keyPair);
        Date now = new Date();
        long validSeconds;
        if (expiryDate != null) {
            validSeconds = (expiryDate.getTime() - now.getTime()) / 1000;
            if (validSeconds <= 0) {
                throw new ServerException("The subkey's expiration date has passed: " + expiryDate);
            }
        } else {
            validSeconds = validSeconds(expiry, now);
        }
        PGPSecretKey master = ring.getSecretKey();
        if (!unlocks(master, passphrase)) {
            throw new InvalidPassphraseException("Passphrase is invalid for key " + keyPair.getId());
        }
        try {
            PGPKeyPair encryption = new JcaPGPKeyPair(PublicKeyAlgorithmTags.RSA_GENERAL, generateRsa(bits), now);
            PGPSignatureSubpacketGenerator subPackets = new PGPSignatureSubpacketGenerator();
            subPackets.setKeyFlags(true, KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE);
            if (validSeconds > 0) {
                subPackets.setKeyExpirationTime(false, validSeconds);
            }
            PGPKeyRingGenerator generator = new PGPKeyRingGenerator(ring, decryptor(passphrase),
                    checksumCalculator(),
                    new JcaPGPContentSignerBuilder(master.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256)
                            .setProvider(PROVIDER),
                    isProtected(master) ? encryptor(passphrase) : null);
            generator.addSubKey(encryption, subPackets.generate(), null);
            PGPSecretKeyRing updated = generator.generateSecretKeyRing();
            fill(keyPair, updated.getPublicKey(), updated.getEncoded(), keyPair.getId());
            fillSubkeys(keyPair, updated, passphrase);
        } catch (PGPException | IOException e) {
            throw new ServerException("A subkey could not be added to key " + keyPair.getId() + ": " + e.getMessage(), e);
        }
    }

    /**
     * Closes a key: the store forgets it (its record stays with the key manager).
     * @param key The key to close
     */
    @Override
    public void closeKey(PgpKey key) {
        if (key == null) {
            return;
        }
        synchronized (opened) {
            PgpKey open = opened.get(key.getId());
            if (open != null && open.getRecordType() == key.getRecordType()) {
                opened.remove(key.getId());
            }
        }
    }

    /**
     * Exports a key's public key ring to a file (for a key pair, only its public part), replacing
     * any file there.
     * @param key The key to export
     * @param armor Whether to write ASCII armor
     * @param path The path of the file to write
     * @throws ServerException The key could not be read or the file not written.
     */
    @Override
    public void exportPublicKey(PgpKey key, boolean armor, String path) throws ServerException {
        writeFile(path, armor, publicRingData(key));
    }

    /**
     * Exports a key's public key ring to a stream, which is left open.
     * @param key The key to export
     * @param armor Whether to write ASCII armor
     * @param stream The stream the key is written to
     */
    @Override
    public void writePublicKey(PgpKey key, boolean armor, OutputStream stream) {
        try {
            writeRing(stream, armor, publicRingData(key));
            stream.flush();
        } catch (IOException e) {
            throw new ServerException("Key " + key.getId() + " could not be exported: " + e.getMessage(), e);
        }
    }

    /**
     * Exports a key pair's secret key ring (still protected by its passphrase) to a file,
     * replacing any file there.
     * @param keyPair The key pair to export
     * @param armor Whether to write ASCII armor
     * @param path The path of the file to write
     */
    @Override
    public void exportSecretKey(SecretKey keyPair, boolean armor, String path) {
        if (keyPair.getKeyData() == null) {
            throw new ServerException("Key pair " + keyPair.getId() + " holds no key ring");
        }
        writeFile(path, armor, keyPair.getKeyData());
    }

    /**
     * @return  The root folder of the key store (it holds nothing: keys are records).
     */
    @Override
    public Folder getRootFolder() {
        return new Folder();
    }

    /**
     * @return The quota of the key store (the licence, not the store, limits the key count).
     */
    @Override
    public Quota getQuota() {
        return new Quota();
    }

    /**
     * @return The name of the JCA security provider (bouncycastle) the store registers.
     */
    @Override
    public String getName() {
        // One provider that serves both the RSA and the DSA key factories
        return BouncyCastleProvider.PROVIDER_NAME;
    }

    /**
     * Gets an opened key by its OpenPGP key id (the master key's or a subkey's); a key pair is
     * preferred to a public key with the same id.
     * @param keyId The OpenPGP key id
     * @return                The key, or null
     * @throws ServerException
     */
    @Override
    public PgpKey findKey(long keyId) throws ServerException {
        PgpKey found = null;
        for (Iterator<PgpKey> it = openedKeys().iterator(); it.hasNext(); ) {
            PgpKey key = it.next();
            if (key.findSubkey(keyId) != null) {
                if (key instanceof SecretKey) {
                    return key;
                }
                if (found == null) {
                    found = key;
                }
            }
        }
        return found;
    }

    /**
     * Returns the opened key that has a key (master or subkey) with this OpenPGP fingerprint, or
     * null.
     */
    @Override
    public PgpKey findKeyByFingerprint(byte[] fingerprint) {
        if (fingerprint == null) {
            return null;
        }
        for (Iterator<PgpKey> it = openedKeys().iterator(); it.hasNext(); ) {
            PgpKey key = it.next();
            try {
                for (Iterator<PGPPublicKey> keys = publicRing(key).getPublicKeys(); keys.hasNext(); ) {
                    if (Arrays.equals(fingerprint, keys.next().getFingerprint())) {
                        return key;
                    }
                }
            } catch (ServerException e) {
                // A key whose ring cannot be read has no fingerprint to match.
            }
        }
        return null;
    }

    /**
     * Reads the public keys of a key file for import: each row of the map (OpenPGP key id to
     * KeyImportRequest) gets a new public key record named as the row says. A key pair in the
     * file gives its public part.
     * @param path The path of the key file
     * @param rows The rows to import, by OpenPGP key id (Long)
     */
    @Override
    public void readPublicKeys(String path, Map rows) {
        List<Object> rings = readKeyFile(path);
        for (Iterator it = rows.values().iterator(); it.hasNext(); ) {
            KeyImportRequest request = (KeyImportRequest) it.next();
            PGPPublicKeyRing found = null;
            for (Iterator<Object> r = rings.iterator(); r.hasNext() && found == null; ) {
                Object ring = r.next();
                if (ring instanceof PGPPublicKeyRing
                        && ((PGPPublicKeyRing) ring).getPublicKey().getKeyID() == request.getId()) {
                    found = (PGPPublicKeyRing) ring;
                }
            }
            for (Iterator<Object> r = rings.iterator(); r.hasNext() && found == null; ) {
                Object ring = r.next();
                if (ring instanceof PGPSecretKeyRing
                        && ((PGPSecretKeyRing) ring).getPublicKey().getKeyID() == request.getId()) {
                    found = toPublicRing((PGPSecretKeyRing) ring);
                }
            }
            if (found == null) {
                throw new ServerException("Public key " + KeyIdFormatter.format(request.getId())
                        + " is not in the key file " + path);
            }
            request.setKey(toRecord(found, request.getName()));
        }
    }

    /**
     * Reads the key pairs of a key file for import: each row of the map (OpenPGP key id to
     * KeyImportRequest) gets a new key pair record named as the row says, whose passphrase is the
     * row's; a passphrase that does not unlock the key is refused.
     * @param path The path of the key file
     * @param rows The rows to import, by OpenPGP key id (Long)
     */
    @Override
    public void readKeyPairs(String path, Map rows) {
        List<Object> rings = readKeyFile(path);
        for (Iterator it = rows.values().iterator(); it.hasNext(); ) {
            KeyImportRequest request = (KeyImportRequest) it.next();
            PGPSecretKeyRing found = null;
            for (Iterator<Object> r = rings.iterator(); r.hasNext() && found == null; ) {
                Object ring = r.next();
                if (ring instanceof PGPSecretKeyRing
                        && ((PGPSecretKeyRing) ring).getPublicKey().getKeyID() == request.getId()) {
                    found = (PGPSecretKeyRing) ring;
                }
            }
            if (found == null) {
                throw new ServerException("Key pair " + KeyIdFormatter.format(request.getId())
                        + " is not in the key file " + path);
            }
            char[] passphrase = request.getPassphrase() == null ? new char[0] : request.getPassphrase();
            if (!unlocks(found, passphrase)) {
                throw new InvalidPassphraseException("Passphrase is invalid for key pair "
                        + KeyIdFormatter.format(request.getId()));
            }
            request.setKey(toRecord(found, request.getName(), passphrase));
        }
    }

    /**
     * Nothing to flush: every change is written when it is made.
     */
    @Override
    public void flush() {
    }

    /**
     * Opens a stored key: the store keeps it to find keys by id when files are decrypted and
     * verified. A key whose ring cannot be read is logged and left closed.
     */
    @Override
    public void openKey(PgpKey key) {
        if (key == null) {
            return;
        }
        try {
            publicRing(key);
        } catch (ServerException e) {
            Logger.warn("OpenPGP key " + key.getId() + " cannot be read", e);
            return;
        }
        synchronized (opened) {
            opened.put(key.getId(), key);
        }
    }

    /**
     * Reads a key file (armored or binary, public keys and key pairs) for an import preview.
     * @return The keys, each a PgpKey or a SecretKey (without passphrase), named by its first
     *         user id (or its OpenPGP key id when it has none)
     */
    @Override
    public ArrayList listKeyFile(String path) {
        ArrayList keys = new ArrayList();
        for (Iterator<Object> it = readKeyFile(path).iterator(); it.hasNext(); ) {
            Object ring = it.next();
            if (ring instanceof PGPSecretKeyRing) {
                PGPSecretKeyRing secret = (PGPSecretKeyRing) ring;
                keys.add(toRecord(secret, defaultName(secret.getPublicKey()), null));
            } else {
                PGPPublicKeyRing pub = (PGPPublicKeyRing) ring;
                keys.add(toRecord(pub, defaultName(pub.getPublicKey())));
            }
        }
        return keys;
    }

    /**
     * Opens a batch of keys (recovered keys going back into the store).
     * @param keys The PgpKey records to open
     */
    @Override
    public void openKeys(List keys) {
        for (Iterator it = keys.iterator(); it.hasNext(); ) {
            openKey((PgpKey) it.next());
        }
    }

    /**
     * Decrypts and verifies a received file in place with the opened keys: the file is decrypted
     * with the key pair it is encrypted to and its signature, if any, is checked against the
     * signer's key. Returns false, leaving the file as it was, when it holds no OpenPGP message.
     * Throws an IOException when it is OpenPGP data that cannot be decrypted or whose signature
     * is bad.
     */
    @Override
    public boolean decryptFile(File file) throws IOException {
        File out = tempFile(file);
        try {
            if (decrypt(file, out, null, null, false, true) == null) {
                return false;
            }
            Files.move(out.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (ServerException e) {
            throw new IOException(e.getMessage(), e);
        } finally {
            out.delete();
        }
    }

    /**
     * Runs a job's OpenPGP step on a file, in place, as the job's definition says. Outbound: the
     * file is compressed, signed with the source partner's key pair and encrypted to the
     * destination partner's key and the definition's additional keys, and armored. Inbound: the
     * file is decrypted with the key pair it is encrypted to (a partner's or any opened one) and
     * its signature verified against the source partner's key (or any opened key); a signature
     * is required when the definition verifies.
     */
    @Override
    public void processFile(File file, Transaction transaction) {
        KeyReference definition = transaction.getDefinition();
        File out = tempFile(file);
        try {
            if (definition.getDirection() == Direction.INBOUND) {
                if (!definition.isEncryptionEnabled() && !definition.isVerificationEnabled()
                        && !definition.isDecompressionEnabled()) {
                    return;
                }
                List<PgpKey> keyPairs = new ArrayList<PgpKey>();
                List<PgpKey> verifiers = new ArrayList<PgpKey>();
                addPartnerKeys(definition.getDestinationPartner(), keyPairs, verifiers);
                addPartnerKeys(definition.getSourcePartner(), keyPairs, verifiers);
                Partner source = definition.getSourcePartner();
                if (source != null && source.getSignatureKey() != null) {
                    verifiers.add(0, source.getSignatureKey());
                }
                decrypt(file, out, keyPairs, verifiers, definition.isVerificationEnabled(), false);
            } else {
                List<PgpKey> recipients = new ArrayList<PgpKey>();
                SecretKey signer = null;
                if (definition.isEncryptionEnabled()) {
                    Partner destination = definition.getDestinationPartner();
                    if (destination == null || destination.getEncryptionKey() == null) {
                        throw new ServerException("The destination partner names no encryption key");
                    }
                    recipients.add(destination.getEncryptionKey());
                    if (definition.getEncryptionKeys() != null) {
                        recipients.addAll(definition.getEncryptionKeys());
                    }
                }
                if (definition.isSigningEnabled()) {
                    Partner source = definition.getSourcePartner();
                    PgpKey key = source == null ? null : source.getSignatureKey();
                    if (!(key instanceof SecretKey)) {
                        throw new ServerException("The source partner names no signature key pair");
                    }
                    signer = (SecretKey) key;
                }
                if (recipients.isEmpty() && signer == null && !definition.isCompressionEnabled()
                        && !definition.isAsciiArmoring()) {
                    return;
                }
                encrypt(file, out, recipients, signer, definition.isAsciiArmoring(),
                        definition.isCompressionEnabled(), definition.isIntegrityCheck());
            }
            Files.move(out.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new ServerException("OpenPGP processing of " + file.getName() + " failed: " + e.getMessage(), e);
        } finally {
            out.delete();
        }
    }

    /**
     * Removes a key pair's secret keys: the record keeps only its public key ring and no
     * passphrase (it can still encrypt and verify, no longer decrypt or sign).
     * @throws ServerException The key ring could not be read.
     */
    @Override
    public void removeSecretKeys(SecretKey keyPair) throws ServerException {
        byte[] publicData = publicRingData(keyPair);
        keyPair.setKeyData(publicData);
        keyPair.setPassphrase(null);
        for (Iterator<PgpKey> it = keyPair.getSubkeys().iterator(); it.hasNext(); ) {
            PgpKey subkey = it.next();
            if (subkey instanceof SecretKey) {
                ((SecretKey) subkey).setPassphrase(null);
            }
        }
    }

    /**
     * Writes keys to a key file: each key pair's secret key ring and each public key's ring, one
     * after the other; ASCII armored (one block a key) when the path ends in ".asc".
     * @param path The key file to write
     * @param keys The PgpKey records
     */
    @Override
    public void writeKeyFile(String path, List keys) {
        boolean armor = path.toLowerCase().endsWith(".asc");
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(path))) {
            for (Iterator it = keys.iterator(); it.hasNext(); ) {
                PgpKey key = (PgpKey) it.next();
                byte[] data = (key instanceof SecretKey) ? key.getKeyData() : publicRingData(key);
                if (data == null) {
                    throw new ServerException("Key " + key.getId() + " holds no key ring");
                }
                writeRing(out, armor, data);
            }
        } catch (IOException e) {
            throw new ServerException("Keys could not be written to " + path + ": " + e.getMessage(), e);
        }
    }

    /**
     * Signs and encrypts a file: the data is compressed when asked, signed with the signer's key
     * pair (unlocked with its stored passphrase) when one is given, and encrypted (AES-256) to
     * each recipient's encryption key when there are any; the result is armored when asked.
     * @param in The file to read
     * @param out The file to write (replaced)
     * @param recipients The keys (PgpKey or SecretKey) to encrypt to; none means no encryption
     * @param signer The key pair to sign with, or null for no signature
     * @param armor Whether to write ASCII armor
     * @param compress Whether to compress (ZIP)
     * @param integrityCheck Whether the encrypted data carries an integrity check (MDC)
     * @throws ServerException A key cannot be used, or the signer's passphrase is wrong.
     */
    public void encrypt(File in, File out, List recipients, SecretKey signer, boolean armor,
            boolean compress, boolean integrityCheck) throws IOException {
        List<PGPPublicKey> encryptionKeys = new ArrayList<PGPPublicKey>();
        if (recipients != null) {
            for (Iterator it = recipients.iterator(); it.hasNext(); ) {
                PgpKey recipient = (PgpKey) it.next();
                encryptionKeys.add(encryptionKey(publicRing(recipient), recipient.getId()));
            }
        }
        PGPSignatureGenerator signatureGenerator = null;
        if (signer != null) {
            PGPSecretKey signingKey = signingKey(secretRing(signer), signer.getId());
            PGPPrivateKey privateKey = extract(signingKey, signer.getPassphrase(), signer.getId());
            try {
                signatureGenerator = new PGPSignatureGenerator(new JcaPGPContentSignerBuilder(
                        signingKey.getPublicKey().getAlgorithm(), HashAlgorithmTags.SHA256).setProvider(PROVIDER));
                signatureGenerator.init(PGPSignature.BINARY_DOCUMENT, privateKey);
                PGPSignatureSubpacketGenerator packets = new PGPSignatureSubpacketGenerator();
                packets.setIssuerFingerprint(false, signingKey.getPublicKey());
                signatureGenerator.setHashedSubpackets(packets.generate());
            } catch (PGPException e) {
                throw new ServerException("Key " + signer.getId() + " cannot sign: " + e.getMessage(), e);
            }
        }

        boolean written = false;
        OutputStream fileOut = new BufferedOutputStream(new FileOutputStream(out));
        try {
            OutputStream target = armor ? new ArmoredOutputStream(fileOut) : fileOut;
            PGPEncryptedDataGenerator encryptedGenerator = null;
            OutputStream encryptedOut = target;
            if (!encryptionKeys.isEmpty()) {
                encryptedGenerator = new PGPEncryptedDataGenerator(
                        new JcePGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256)
                                .setWithIntegrityPacket(integrityCheck)
                                .setSecureRandom(random)
                                .setProvider(PROVIDER));
                for (Iterator<PGPPublicKey> it = encryptionKeys.iterator(); it.hasNext(); ) {
                    encryptedGenerator.addMethod(new JcePublicKeyKeyEncryptionMethodGenerator(it.next())
                            .setProvider(PROVIDER).setSecureRandom(random));
                }
                encryptedOut = encryptedGenerator.open(target, new byte[BUFFER_SIZE]);
            }
            PGPCompressedDataGenerator compressedGenerator = null;
            OutputStream compressedOut = encryptedOut;
            if (compress) {
                compressedGenerator = new PGPCompressedDataGenerator(CompressionAlgorithmTags.ZIP);
                compressedOut = compressedGenerator.open(encryptedOut);
            }
            if (signatureGenerator != null) {
                signatureGenerator.generateOnePassVersion(false).encode(compressedOut);
            }
            PGPLiteralDataGenerator literalGenerator = new PGPLiteralDataGenerator();
            OutputStream literalOut = literalGenerator.open(compressedOut, PGPLiteralData.BINARY,
                    in.getName(), new Date(in.lastModified()), new byte[BUFFER_SIZE]);
            try (InputStream data = new BufferedInputStream(new FileInputStream(in))) {
                byte[] buffer = new byte[BUFFER_SIZE];
                int n;
                while ((n = data.read(buffer)) > 0) {
                    literalOut.write(buffer, 0, n);
                    if (signatureGenerator != null) {
                        signatureGenerator.update(buffer, 0, n);
                    }
                }
            }
            literalGenerator.close();
            if (signatureGenerator != null) {
                signatureGenerator.generate().encode(compressedOut);
            }
            if (compressedGenerator != null) {
                compressedGenerator.close();
            }
            if (encryptedGenerator != null) {
                encryptedGenerator.close();
            }
            if (armor) {
                target.close();
            }
            written = true;
        } catch (PGPException e) {
            throw new ServerException("OpenPGP encryption of " + in.getName() + " failed: " + e.getMessage(), e);
        } finally {
            fileOut.close();
            if (!written) {
                out.delete();
            }
        }
    }

    /**
     * Decrypts and verifies a file (armored or binary): encrypted data is decrypted with the key
     * pair it is encrypted to (first among keyPairs, then the opened key pairs), compressed data
     * is expanded, and a signature is checked against the signer's key (first among verifiers,
     * then the opened keys). The literal data goes to out.
     * @param in The file to read
     * @param out The file to write (replaced)
     * @param keyPairs Key pairs (SecretKey) that may decrypt the file, or null
     * @param verifiers Keys that may have signed the file, or null
     * @param signatureRequired Whether a file without a good signature is refused
     * @return What the file held
     * @throws ServerException The file is no OpenPGP message, no key pair decrypts it, its
     *         integrity check fails, or its signature is bad (or missing when required).
     */
    public Decoded decrypt(File in, File out, List keyPairs, List verifiers, boolean signatureRequired)
            throws IOException {
        return decrypt(in, out, keyPairs, verifiers, signatureRequired, false);
    }

    /**
     * As decrypt; when probe is set, a file that holds no OpenPGP message gives null (and out is
     * not written) instead of an error.
     */
    private Decoded decrypt(File in, File out, List keyPairs, List verifiers, boolean signatureRequired,
            boolean probe) throws IOException {
        Decoded decoded = new Decoded();
        boolean written = false;
        InputStream raw = new BufferedInputStream(new FileInputStream(in));
        try {
            Object object;
            JcaPGPObjectFactory factory;
            try {
                factory = new JcaPGPObjectFactory(PGPUtil.getDecoderStream(raw));
                object = factory.nextObject();
                while (object instanceof PGPMarker) {
                    object = factory.nextObject();
                }
            } catch (Exception e) {
                object = null;
                factory = null;
            }
            if (!(object instanceof PGPEncryptedDataList || object instanceof PGPCompressedData
                    || object instanceof PGPOnePassSignatureList || object instanceof PGPSignatureList
                    || object instanceof PGPLiteralData)) {
                if (probe) {
                    return null;
                }
                throw new ServerException(in.getName() + " holds no OpenPGP message");
            }

            PGPPublicKeyEncryptedData encrypted = null;
            if (object instanceof PGPEncryptedDataList) {
                Unlocked unlocked = findDecryptable((PGPEncryptedDataList) object, keyPairs);
                encrypted = unlocked.data;
                InputStream clear = encrypted.getDataStream(
                        new JcePublicKeyDataDecryptorFactoryBuilder().setProvider(PROVIDER).build(unlocked.key));
                decoded.encrypted = true;
                factory = new JcaPGPObjectFactory(clear);
                object = factory.nextObject();
            }

            PGPOnePassSignature onePass = null;
            PGPSignature signature = null;
            PGPSignature leadingSignature = null;
            PGPPublicKey signerKey = null;
            while (object != null) {
                if (object instanceof PGPCompressedData) {
                    factory = new JcaPGPObjectFactory(((PGPCompressedData) object).getDataStream());
                } else if (object instanceof PGPOnePassSignatureList) {
                    PGPOnePassSignatureList list = (PGPOnePassSignatureList) object;
                    for (int i = 0; i < list.size() && onePass == null; i++) {
                        PGPOnePassSignature candidate = list.get(i);
                        decoded.signed = true;
                        decoded.signerKeyId = candidate.getKeyID();
                        signerKey = findPublicKey(candidate.getKeyID(), verifiers);
                        if (signerKey != null) {
                            candidate.init(new JcaPGPContentVerifierBuilderProvider().setProvider(PROVIDER), signerKey);
                            onePass = candidate;
                        }
                    }
                } else if (object instanceof PGPSignatureList) {
                    PGPSignatureList list = (PGPSignatureList) object;
                    if (onePass != null) {
                        for (int i = 0; i < list.size() && signature == null; i++) {
                            if (list.get(i).getKeyID() == onePass.getKeyID()) {
                                signature = list.get(i);
                            }
                        }
                    } else if (list.size() > 0 && leadingSignature == null) {
                        // An old-style signed message: the signature comes before the data.
                        decoded.signed = true;
                        for (int i = 0; i < list.size() && leadingSignature == null; i++) {
                            decoded.signerKeyId = list.get(i).getKeyID();
                            signerKey = findPublicKey(list.get(i).getKeyID(), verifiers);
                            if (signerKey != null) {
                                leadingSignature = list.get(i);
                                leadingSignature.init(
                                        new JcaPGPContentVerifierBuilderProvider().setProvider(PROVIDER), signerKey);
                            }
                        }
                    }
                } else if (object instanceof PGPLiteralData) {
                    PGPLiteralData literal = (PGPLiteralData) object;
                    try (InputStream data = literal.getInputStream();
                            OutputStream target = new BufferedOutputStream(new FileOutputStream(out))) {
                        written = true;
                        byte[] buffer = new byte[BUFFER_SIZE];
                        int n;
                        while ((n = data.read(buffer)) > 0) {
                            target.write(buffer, 0, n);
                            if (onePass != null) {
                                onePass.update(buffer, 0, n);
                            }
                            if (leadingSignature != null) {
                                leadingSignature.update(buffer, 0, n);
                            }
                        }
                    }
                }
                object = factory.nextObject();
            }
            if (!written) {
                throw new ServerException(in.getName() + " holds no data");
            }

            if (encrypted != null && encrypted.isIntegrityProtected()) {
                if (!encrypted.verify()) {
                    throw new ServerException("The integrity check of " + in.getName() + " failed");
                }
            }
            if (onePass != null) {
                if (signature == null || !onePass.verify(signature)) {
                    throw new ServerException("The signature of " + in.getName() + " is not valid");
                }
                decoded.verified = true;
            } else if (leadingSignature != null) {
                if (!leadingSignature.verify()) {
                    throw new ServerException("The signature of " + in.getName() + " is not valid");
                }
                decoded.verified = true;
            }
            if (signatureRequired && !decoded.verified) {
                throw new ServerException(decoded.signed
                        ? "The key that signed " + in.getName() + " (" + KeyIdFormatter.format(decoded.signerKeyId)
                                + ") is not known"
                        : in.getName() + " is not signed");
            }
            if (decoded.signed && !decoded.verified) {
                Logger.warn("The signature of " + in.getName() + " by "
                        + KeyIdFormatter.format(decoded.signerKeyId) + " could not be checked: no such key");
            }
            return decoded;
        } catch (PGPException e) {
            if (written) {
                out.delete();
            }
            throw new ServerException("OpenPGP decryption of " + in.getName() + " failed: " + e.getMessage(), e);
        } catch (ServerException | IOException e) {
            if (written) {
                out.delete();
            }
            throw e;
        } finally {
            raw.close();
        }
    }

    /** An encrypted part of a file and the unlocked private key that decrypts it. */
    private static class Unlocked {

        private final PGPPublicKeyEncryptedData data;
        private final PGPPrivateKey key;

        Unlocked(PGPPublicKeyEncryptedData data, PGPPrivateKey key) {
            this.data = data;
            this.key = key;
        }
    }

    /**
     * The encrypted part that one of the key pairs (or an opened key pair) can decrypt, with its
     * unlocked private key.
     */
    private Unlocked findDecryptable(PGPEncryptedDataList list, List keyPairs) {
        List<PgpKey> candidates = new ArrayList<PgpKey>();
        if (keyPairs != null) {
            candidates.addAll(keyPairs);
        }
        candidates.addAll(openedKeys());
        StringBuilder ids = new StringBuilder();
        for (Iterator<PGPEncryptedData> it = list.getEncryptedDataObjects(); it.hasNext(); ) {
            PGPEncryptedData data = it.next();
            if (!(data instanceof PGPPublicKeyEncryptedData)) {
                continue;
            }
            PGPPublicKeyEncryptedData encrypted = (PGPPublicKeyEncryptedData) data;
            long keyId = encrypted.getKeyID();
            ids.append(ids.length() == 0 ? "" : ", ").append(KeyIdFormatter.format(keyId));
            for (Iterator<PgpKey> c = candidates.iterator(); c.hasNext(); ) {
                PgpKey candidate = c.next();
                if (!(candidate instanceof SecretKey) || candidate.getKeyData() == null) {
                    continue;
                }
                PGPSecretKey secret = secretRing((SecretKey) candidate).getSecretKey(keyId);
                if (secret == null || secret.isPrivateKeyEmpty()) {
                    continue;
                }
                return new Unlocked(encrypted,
                        extract(secret, ((SecretKey) candidate).getPassphrase(), candidate.getId()));
            }
        }
        throw new ServerException("No key pair in the key store decrypts the file (it is encrypted to "
                + (ids.length() == 0 ? "a passphrase" : ids.toString()) + ")");
    }

    /** The public key with this id among the given keys, then among the opened keys, or null. */
    private PGPPublicKey findPublicKey(long keyId, List verifiers) {
        List<PgpKey> candidates = new ArrayList<PgpKey>();
        if (verifiers != null) {
            candidates.addAll(verifiers);
        }
        candidates.addAll(openedKeys());
        for (Iterator<PgpKey> it = candidates.iterator(); it.hasNext(); ) {
            PgpKey candidate = it.next();
            if (candidate == null || candidate.getKeyData() == null) {
                continue;
            }
            try {
                PGPPublicKey key = publicRing(candidate).getPublicKey(keyId);
                if (key != null) {
                    return key;
                }
            } catch (ServerException e) {
                // Not readable: try the next key.
            }
        }
        return null;
    }

    /** Adds a partner's key pairs to keyPairs and all its keys to verifiers. */
    private static void addPartnerKeys(Partner partner, List<PgpKey> keyPairs, List<PgpKey> verifiers) {
        if (partner == null) {
            return;
        }
        PgpKey[] keys = { partner.getEncryptionKey(), partner.getSignatureKey() };
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] instanceof SecretKey) {
                keyPairs.add(keys[i]);
            }
            if (keys[i] != null) {
                verifiers.add(keys[i]);
            }
        }
    }

    /** A snapshot of the opened keys. */
    private List<PgpKey> openedKeys() {
        synchronized (opened) {
            return new ArrayList<PgpKey>(opened.values());
        }
    }

    /** The newest usable encryption key of a ring: not revoked, not expired, flagged to encrypt. */
    private static PGPPublicKey encryptionKey(PGPPublicKeyRing ring, String name) {
        PGPPublicKey best = null;
        long now = System.currentTimeMillis();
        for (Iterator<PGPPublicKey> it = ring.getPublicKeys(); it.hasNext(); ) {
            PGPPublicKey key = it.next();
            if (!key.isEncryptionKey() || key.hasRevocation()) {
                continue;
            }
            int flags = keyFlags(key);
            if (flags >= 0 && (flags & (KeyFlags.ENCRYPT_COMMS | KeyFlags.ENCRYPT_STORAGE)) == 0) {
                continue;
            }
            if (key.getValidSeconds() > 0
                    && key.getCreationTime().getTime() + key.getValidSeconds() * 1000 < now) {
                continue;
            }
            if (best == null || !key.getCreationTime().before(best.getCreationTime())) {
                best = key;
            }
        }
        if (best == null) {
            throw new ServerException("Key " + name + " has no usable encryption key");
        }
        return best;
    }

    /** The signing key of a key pair: the master key if it signs, else a signing subkey. */
    private static PGPSecretKey signingKey(PGPSecretKeyRing ring, String name) {
        for (Iterator<PGPSecretKey> it = ring.getSecretKeys(); it.hasNext(); ) {
            PGPSecretKey key = it.next();
            if (!key.isSigningKey() || key.isPrivateKeyEmpty() || key.getPublicKey().hasRevocation()) {
                continue;
            }
            int flags = keyFlags(key.getPublicKey());
            if (flags < 0 || (flags & KeyFlags.SIGN_DATA) != 0) {
                return key;
            }
        }
        throw new ServerException("Key " + name + " has no signing key");
    }

    /** The key flags of a key's self-signature or binding signature, or -1 when it has none. */
    private static int keyFlags(PGPPublicKey key) {
        for (Iterator<PGPSignature> it = key.getSignatures(); it.hasNext(); ) {
            PGPSignature signature = it.next();
            PGPSignatureSubpacketVector packets = signature.getHashedSubPackets();
            if (packets != null && packets.hasSubpacket(SignatureSubpacketTags.KEY_FLAGS)) {
                return packets.getKeyFlags();
            }
        }
        return -1;
    }

    /** Unlocks a secret key, refusing a wrong passphrase. */
    private PGPPrivateKey extract(PGPSecretKey key, char[] passphrase, String name) {
        char[] phrase = passphrase == null ? new char[0] : passphrase;
        try {
            if (!isProtected(key)) {
                return key.extractPrivateKey(null);
            }
            return key.extractPrivateKey(decryptor(phrase));
        } catch (PGPException e) {
            throw new InvalidPassphraseException("Passphrase is invalid for key " + name);
        }
    }

    /** Whether the passphrase unlocks the master key and every secret subkey of the ring. */
    private boolean unlocks(PGPSecretKeyRing ring, char[] passphrase) {
        for (Iterator<PGPSecretKey> it = ring.getSecretKeys(); it.hasNext(); ) {
            PGPSecretKey key = it.next();
            if (!key.isPrivateKeyEmpty() && !unlocks(key, passphrase)) {
                return false;
            }
        }
        return true;
    }

    /** Whether the passphrase unlocks the key (an unprotected key takes only an empty one). */
    private boolean unlocks(PGPSecretKey key, char[] passphrase) {
        if (!isProtected(key)) {
            return passphrase.length == 0;
        }
        try {
            return key.extractPrivateKey(decryptor(passphrase)) != null;
        } catch (PGPException e) {
            return false;
        }
    }

    private static boolean isProtected(PGPSecretKey key) {
        return key.getS2KUsage() != 0;
    }

    private static PBESecretKeyDecryptor decryptor(char[] passphrase) throws PGPException {
        return new JcePBESecretKeyDecryptorBuilder(
                new JcaPGPDigestCalculatorProviderBuilder().setProvider(PROVIDER).build())
                .setProvider(PROVIDER).build(passphrase);
    }

    /** The protection of new secret keys (AES-256); none for an empty passphrase. */
    private PBESecretKeyEncryptor encryptor(char[] passphrase) throws PGPException {
        if (passphrase.length == 0) {
            return null;
        }
        PGPDigestCalculator s2k = new JcaPGPDigestCalculatorProviderBuilder().setProvider(PROVIDER).build()
                .get(HashAlgorithmTags.SHA256);
        return new JcePBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256, s2k)
                .setProvider(PROVIDER).setSecureRandom(random).build(passphrase);
    }

    /** The SHA-1 checksum calculator that secret key packets use. */
    private static PGPDigestCalculator checksumCalculator() throws PGPException {
        return new JcaPGPDigestCalculatorProviderBuilder().setProvider(PROVIDER).build().get(HashAlgorithmTags.SHA1);
    }

    /** A new RSA key pair of the given size. */
    private java.security.KeyPair generateRsa(int bits) {
        int size = bits < MIN_BITS ? DEFAULT_BITS : bits;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", PROVIDER);
            generator.initialize(new RSAKeyGenParameterSpec(size, BigInteger.valueOf(65537)), random);
            return generator.generateKeyPair();
        } catch (java.security.GeneralSecurityException e) {
            throw new ServerException("RSA key generation failed: " + e.getMessage(), e);
        }
    }

    /**
     * A key's validity in seconds from created: 0 (never expires) for 0 or less, a date when the
     * value is one in milliseconds, else a number of seconds.
     */
    private static long validSeconds(long time, Date created) {
        if (time <= 0) {
            return 0;
        }
        if (time > EPOCH_MILLIS_THRESHOLD) {
            long seconds = (time - created.getTime()) / 1000;
            if (seconds <= 0) {
                throw new ServerException("The key's expiration date has passed: " + new Date(time));
            }
            return seconds;
        }
        return time;
    }

    /** The secret key ring of a key pair record. */
    private PGPSecretKeyRing secretRing(SecretKey key) {
        if (key.getKeyData() == null) {
            throw new ServerException("Key pair " + key.getId() + " holds no key ring");
        }
        try {
            return new PGPSecretKeyRing(key.getKeyData(), fingerprints);
        } catch (IOException | PGPException e) {
            throw new ServerException("The key ring of key pair " + key.getId() + " cannot be read", e);
        }
    }

    /** The public key ring of a record (for a key pair, the public part of its secret ring). */
    private PGPPublicKeyRing publicRing(PgpKey key) {
        if (key.getKeyData() == null) {
            throw new ServerException("Key " + key.getId() + " holds no key ring");
        }
        if (key instanceof SecretKey) {
            try {
                return toPublicRing(new PGPSecretKeyRing(key.getKeyData(), fingerprints));
            } catch (IOException | PGPException e) {
                // A key pair whose secret part was removed holds a public ring.
            }
        }
        try {
            return new PGPPublicKeyRing(key.getKeyData(), fingerprints);
        } catch (IOException e) {
            throw new ServerException("The key ring of key " + key.getId() + " cannot be read", e);
        }
    }

    private byte[] publicRingData(PgpKey key) {
        try {
            return publicRing(key).getEncoded();
        } catch (IOException e) {
            throw new ServerException("The key ring of key " + key.getId() + " cannot be encoded", e);
        }
    }

    /** The public keys of a secret key ring, as a public key ring. */
    private static PGPPublicKeyRing toPublicRing(PGPSecretKeyRing ring) {
        List<PGPPublicKey> keys = new ArrayList<PGPPublicKey>();
        for (Iterator<PGPPublicKey> it = ring.getPublicKeys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        return new PGPPublicKeyRing(keys);
    }

    /** The public key and key pair rings of a key file, in file order. */
    private List<Object> readKeyFile(String path) {
        List<Object> rings = new ArrayList<Object>();
        try (InputStream raw = new BufferedInputStream(new FileInputStream(path))) {
            // An armored file may hold several blocks, one after the other: each is read in turn.
            boolean armored = true;
            while (armored && skipWhitespace(raw)) {
                InputStream in = PGPUtil.getDecoderStream(raw);
                armored = in instanceof ArmoredInputStream;
                JcaPGPObjectFactory factory = new JcaPGPObjectFactory(in);
                Object object;
                while ((object = factory.nextObject()) != null) {
                    if (object instanceof PGPPublicKeyRing || object instanceof PGPSecretKeyRing) {
                        rings.add(object);
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            if (rings.isEmpty()) {
                throw new ServerException(path + " is not an OpenPGP key file: " + e.getMessage(), e);
            }
            Logger.warn("Reading stopped early in key file " + path, e);
        }
        if (rings.isEmpty()) {
            throw new ServerException("No OpenPGP keys found in " + path);
        }
        return rings;
    }

    /** Skips white space; false at the end of the stream (which must support mark). */
    private static boolean skipWhitespace(InputStream in) throws IOException {
        while (true) {
            in.mark(1);
            int c = in.read();
            if (c < 0) {
                return false;
            }
            if (!Character.isWhitespace(c)) {
                in.reset();
                return true;
            }
        }
    }

    /** The name a key from a file is offered under: its first user id, else its key id. */
    private static String defaultName(PGPPublicKey master) {
        Iterator<String> userIds = master.getUserIDs();
        if (userIds.hasNext()) {
            String userId = userIds.next().trim();
            if (userId.length() > 0) {
                return userId;
            }
        }
        return KeyIdFormatter.format(master.getKeyID());
    }

    /** A key pair record for a secret key ring. */
    private SecretKey toRecord(PGPSecretKeyRing ring, String name, char[] passphrase) {
        SecretKey record = new SecretKey();
        try {
            fill(record, ring.getPublicKey(), ring.getEncoded(), name);
        } catch (IOException e) {
            throw new ServerException("The key ring of key pair " + name + " cannot be encoded", e);
        }
        record.setPassphrase(passphrase == null ? null : passphrase.clone());
        fillSubkeys(record, ring, passphrase);
        return record;
    }

    /** A public key record for a public key ring. */
    private PgpKey toRecord(PGPPublicKeyRing ring, String name) {
        PgpKey record = new PgpKey();
        try {
            fill(record, ring.getPublicKey(), ring.getEncoded(), name);
        } catch (IOException e) {
            throw new ServerException("The key ring of key " + name + " cannot be encoded", e);
        }
        for (Iterator<PGPPublicKey> it = ring.getPublicKeys(); it.hasNext(); ) {
            PGPPublicKey key = it.next();
            if (!key.isMasterKey()) {
                PgpKey subkey = new PgpKey();
                fill(subkey, key, null, KeyIdFormatter.format(key.getKeyID()));
                record.getSubkeys().add(subkey);
            }
        }
        return record;
    }

    /** Sets a key pair record's subkeys from its ring: secret subkeys as key pairs, others public. */
    private static void fillSubkeys(SecretKey record, PGPSecretKeyRing ring, char[] passphrase) {
        record.getSubkeys().clear();
        for (Iterator<PGPPublicKey> it = ring.getPublicKeys(); it.hasNext(); ) {
            PGPPublicKey key = it.next();
            if (key.isMasterKey()) {
                continue;
            }
            PGPSecretKey secret = ring.getSecretKey(key.getKeyID());
            PgpKey subkey;
            if (secret != null && !secret.isPrivateKeyEmpty()) {
                SecretKey secretSubkey = new SecretKey();
                secretSubkey.setPassphrase(passphrase == null ? null : passphrase.clone());
                subkey = secretSubkey;
            } else {
                subkey = new PgpKey();
            }
            fill(subkey, key, null, KeyIdFormatter.format(key.getKeyID()));
            record.getSubkeys().add(subkey);
        }
    }

    private static void fill(PgpKey record, PGPPublicKey key, byte[] keyData, String name) {
        record.setId(name);
        record.setIdLong(key.getKeyID());
        record.setKeyData(keyData);
        record.setVersion(KEY_VERSION);
        record.setComplete(true);
    }

    /** Writes a key ring to a file, replacing it. */
    private static void writeFile(String path, boolean armor, byte[] data) {
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(path))) {
            writeRing(out, armor, data);
        } catch (IOException e) {
            throw new ServerException("The key could not be written to " + path + ": " + e.getMessage(), e);
        }
    }

    /** Writes an encoded key ring, in its own armor block when asked; out is left open. */
    private static void writeRing(OutputStream target, boolean armor, byte[] data) throws IOException {
        if (!armor) {
            target.write(data);
            return;
        }
        OutputStream shield = new FilterOutputStream(target) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                target.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                flush();
            }
        };
        ArmoredOutputStream armored = new ArmoredOutputStream(shield);
        armored.write(data);
        armored.close();
    }

    /** A temporary file beside the given one. */
    private static File tempFile(File file) {
        File dir = file.getAbsoluteFile().getParentFile();
        try {
            return File.createTempFile(".pgp", ".tmp", dir);
        } catch (IOException e) {
            throw new ServerException("No temporary file can be made in " + dir + ": " + e.getMessage(), e);
        }
    }
}
