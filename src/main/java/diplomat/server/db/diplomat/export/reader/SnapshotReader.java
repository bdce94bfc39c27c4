/*
 * Reads a database snapshot file into one BackupData. It parses the XML, checks that the root is
 * dbSnapshot, then passes each named child section to a reader for that section and stores the
 * results. The readers are built once in the constructor and reused on every load. Before the
 * first successful load, getIndex returns null.
 */
package diplomat.server.db.diplomat.export.reader;

import diplomat.common.CertificateInfo;
import diplomat.common.FileCertificateStore;
import diplomat.common.ServerException;
import diplomat.model.SuspensionState;
import diplomat.server.db.keys.BackupData;

import org.w3c.dom.Element;

import java.io.File;

/**
 * The Diplomat SnapshotReader class reads a database snapshot from an XML file, as
 * DbSnapshotStore writes it.
 *
 */
public class SnapshotReader {
    private KeyReader keyReader;
    private SshKeyReader sshKeyReader;
    private RecordReader sshCertReader;
    private PartnerReader partnerReader;
    private TransactionReader transactionReader;
    private RecordReader jobSuspensionReader;
    private RecordReader configSettingsReader;
    private RecordReader userReader;
    /**
     * The snapshot loaded last.
     */
    private BackupData index;

    /**
     * Default constructor.
     *
     */
    public SnapshotReader() {
        keyReader = new KeyReader();
        sshKeyReader = new SshKeyReader();
        // These entry and data names match what SshCertStore and UserStore write, so a snapshot
        // section reads like their store files.
        sshCertReader = new RecordReader("sshCert", "certificateData");
        partnerReader = new PartnerReader();
        transactionReader = new TransactionReader();
        // A null entry name makes the section element itself hold the one record, so readRecord
        // gives that record or null.
        jobSuspensionReader = new RecordReader(null, "jobSuspensionData");
        configSettingsReader = new RecordReader(null, "configData");
        userReader = new RecordReader("user", "userData");
    }

    /**
     * This method loads the database snapshot from an XML file.
     *
     * @param  file   the snapshot file
     * @param  label  the file label, for messages
     * @exception  ServerException
     */
    public void load(File file, String label) throws ServerException {
        // A store file like users.xml also parses, but its root is a different element, which the
        // next check rejects.
        Element root = XmlElements.parse(file, label);
        if (!"dbSnapshot".equals(root.getTagName())) {
            throw new ServerException(label + " file " + file.getAbsolutePath() + " is not a database snapshot");
        }
        BackupData data = new BackupData();
        data.setTimestamp(XmlElements.longValue(root, "timestamp", 0L));
        data.setVersion(XmlElements.text(root, "dbVersion"));
        // A null child section gives an empty list from EntryListReader.readSection, so the key,
        // certificate and partner lists are set even when their section is absent.
        data.setPgpKeys(keyReader.readSection(XmlElements.child(root, "keys")));
        data.setSshKeys(sshKeyReader.readSection(XmlElements.child(root, "sshKeys")));
        data.setCertificates(sshCertReader.readSection(XmlElements.child(root, "sshCerts")));
        data.setPartners(partnerReader.readSection(XmlElements.child(root, "partners")));
        data.setTransactions(transactionReader.readSection(XmlElements.child(root, "transactions")));
        // The last three sections are optional: an absent one stays null.
        Element jobSuspension = XmlElements.child(root, "jobSuspension");
        if (jobSuspension != null) {
            CertificateInfo record = jobSuspensionReader.readRecord(jobSuspension);
            // The record is deserialized from the file, so its class is checked before the cast. A
            // present but empty section gives null, which passes and is stored as null.
            if (record != null && !(record instanceof SuspensionState)) {
                throw new ServerException("Unexpected job suspension record " + record.getClass().getName());
            }
            data.setJobStates((SuspensionState) record);
        }
        Element configSettings = XmlElements.child(root, "diplomatConfigSettings");
        if (configSettings != null) {
            CertificateInfo record = configSettingsReader.readRecord(configSettings);
            if (record != null && !(record instanceof FileCertificateStore)) {
                throw new ServerException("Unexpected configuration record " + record.getClass().getName());
            }
            data.setConfiguration((FileCertificateStore) record);
        }
        Element users = XmlElements.child(root, "users");
        if (users != null) {
            data.setUserData(userReader.readSection(users));
        }
        // The index is replaced only after every section has been read, so a thrown error leaves
        // the previous snapshot in place.
        index = data;
    }

    /**
     * This method returns the snapshot loaded last.
     *
     * @return  the snapshot
     */
    public BackupData getIndex() {
        return index;
    }

}
