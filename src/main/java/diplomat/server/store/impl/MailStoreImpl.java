package diplomat.server.store.impl;

import diplomat.common.KeyCreationParams;
import diplomat.common.PgpKey;
import diplomat.common.SecretKey;
import diplomat.common.ServerException;
import diplomat.server.job.Transaction;
import diplomat.server.store.Folder;
import diplomat.server.store.MailStore;
import diplomat.server.store.Quota;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Security;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The OpenPGP key store behind MailStore (issue 6 writes it with bouncycastle bcpg).
 */
public class MailStoreImpl implements MailStore {

    // The key factories of the SSH key store and the OpenPGP engine come from bouncycastle
    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    @Override
    public void disconnect() {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public SecretKey appendMessage(SecretKey oldid, String server, KeyCreationParams account, int number, String uid, char[] flags, long time) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void setMessageInfo(SecretKey id, int number, char[] flags, Date received, long size) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void deleteFolder(PgpKey folder) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void renameFolder(PgpKey folder, boolean flag, String newName) throws ServerException {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void exportFolder(PgpKey folder, boolean text, OutputStream stream) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void flagMessage(SecretKey id, boolean flagged, String text) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public Folder getRootFolder() {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public Quota getQuota() {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public String getName() {
        // One provider that serves both the RSA and the DSA key factories
        return BouncyCastleProvider.PROVIDER_NAME;
    }

    @Override
    public PgpKey getFolder(long which) throws ServerException {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public PgpKey findFolderById(byte[] fid) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void configure(String storeName, Map properties) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void initialize(String name, Map props) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void flush() {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void openFolder(PgpKey folder) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public ArrayList listFolders(String path) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void updateAll(List messages) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public boolean importFile(File file) throws IOException {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void exportToFile(File file, Transaction transaction) {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void removeMessage(SecretKey message) throws ServerException {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void setProperties(String path, List properties) {
        throw new UnsupportedOperationException("pending");
    }
}
