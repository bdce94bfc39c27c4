package diplomat.server.db.diplomat.export;

import diplomat.common.ServerException;
import diplomat.server.db.keys.BackupData;
import diplomat.server.db.diplomat.export.reader.SnapshotReader;
import diplomat.server.db.xml.XmlFileWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The Diplomat DbSnapshotStore class is used to restore or export a
 * database snapshot from or to an XML file.
 *
 */
public class DbSnapshotStore extends XmlFileWriter {
    /**
     * Each section has its own writer object with its own depth, so their depth changes never
     * alter this one's.
     */
    private SnapshotReader snapshotReader;
    private PgpKeyStore keyStore;
    private PartnerStore partnerStore;
    private SshKeyStore sshKeyStore;
    private SshCertStore sshCertStore;
    private TransactionStore transactionStore;
    private JobSuspensionWriter jobSuspensionWriter;
    private ConfigSettingsWriter configSettingsWriter;
    private UserStore userStore;

    /**
     * Default constructor.
     *
     */
    public DbSnapshotStore() {
        snapshotReader = new SnapshotReader();
        keyStore = new PgpKeyStore();
        partnerStore = new PartnerStore();
        sshKeyStore = new SshKeyStore();
        sshCertStore = new SshCertStore();
        transactionStore = new TransactionStore();
        jobSuspensionWriter = new JobSuspensionWriter();
        configSettingsWriter = new ConfigSettingsWriter();
        userStore = new UserStore();
    }

    /**
     * This method loads the database snapshot from an XML import file.
     *
     * @param   file   the exported database snapshot file
     */
    public BackupData restoreSnapshot(File file) throws ServerException {
        snapshotReader.load(file, "DB restore");
        return snapshotReader.getIndex();
    }

    /**
     * This method exports the database snapshot to an XML export file.
     *
     * @param  snapshot  the database snapshot
     * @param  file      the database snapshot file
     */
    public void saveSnapshot(BackupData snapshot, File file) throws IOException {
        try {
            // FileWriter truncates an existing file, so an export that stops partway leaves a
            // partial file in place of the old one.
            writer = new PrintWriter(new FileWriter(file));
            // Reset because the same instance can be reused for several exports.
            depth = 0;
            // Write the XML export file with the database snapshot data
            startElement("dbSnapshot");
            // Sections receive depth 1, so they nest one level inside dbSnapshot.
            depth++;
            writeElement("timestamp", Long.toString(snapshot.getTimestamp()));
            writeElement("dbVersion", snapshot.getVersion());
            // These five sections are always written, so their lists must be non-null.
            keyStore.writeSection(snapshot.getPgpKeys(), "keys", writer, depth);
            sshKeyStore.writeSection(snapshot.getSshKeys(), "sshKeys", writer, depth);
            sshCertStore.writeSection(snapshot.getCertificates(), "sshCerts", writer, depth);
            partnerStore.writeSection(snapshot.getPartners(), "partners", writer, depth);
            transactionStore.writeSection(snapshot.getTransactions(), "transactions", writer, depth);
            // Optional sections: a null value leaves the element out entirely.
            if (snapshot.getJobStates() != null) {
                jobSuspensionWriter.writeSection(snapshot.getJobStates(), "jobSuspension", writer, depth);
            }
            if (snapshot.getConfiguration() != null) {
                configSettingsWriter.writeSection(snapshot.getConfiguration(), "diplomatConfigSettings", writer, depth);
            }
            if (snapshot.getUserData() != null) {
                userStore.writeSection(snapshot.getUserData(), "users", writer, depth);
            }
            depth--;
            endElement("dbSnapshot");
            // PrintWriter does not throw IOException on writes; checkError flushes and tells
            // whether any write failed.
            if (writer.checkError()) {
                throw new IOException("Error writing database snapshot file " + file.getAbsolutePath());
            }
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

}
