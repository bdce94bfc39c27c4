package diplomat.server.db.keys;

import diplomat.common.FileCertificateStore;
import diplomat.common.SecretKey;
import diplomat.model.SuspensionState;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The datastore records that a backup writes and that merge and restore read back.
 */
public class BackupData implements java.io.Serializable {
    /** When the backup was taken (milliseconds since the epoch). */
    private long timestamp;
    /** The datastore version the backup was taken from. */
    private String version;
    /** PgpKey and SecretKey records. */
    private List pgpKeys = new ArrayList();
    /** SshKey records. */
    private List sshKeys = new ArrayList();
    /** ManagedCertificate records (SSL certificates). */
    private List certificates = new ArrayList();
    /** Partner records. */
    private List partners = new ArrayList();
    /** KeyReference records (transactions). */
    private List transactions = new ArrayList();
    /** The job-suspension state; null when the backup holds none. */
    private SuspensionState jobStates;
    /** The user records; null when the backup holds none. */
    private List userData;
    /** The configuration-settings record; null when the backup holds none. */
    private FileCertificateStore configuration;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List getPgpKeys() {
        return pgpKeys;
    }

    public void setPgpKeys(List pgpKeys) {
        this.pgpKeys = pgpKeys;
    }

    public List getSshKeys() {
        return sshKeys;
    }

    public void setSshKeys(List sshKeys) {
        this.sshKeys = sshKeys;
    }

    public List getCertificates() {
        return certificates;
    }

    public void setCertificates(List certificates) {
        this.certificates = certificates;
    }

    public List getPartners() {
        return partners;
    }

    public void setPartners(List partners) {
        this.partners = partners;
    }

    public List getTransactions() {
        return transactions;
    }

    public void setTransactions(List transactions) {
        this.transactions = transactions;
    }

    public SuspensionState getJobStates() {
        return jobStates;
    }

    public void setJobStates(SuspensionState jobStates) {
        this.jobStates = jobStates;
    }

    public List getUserData() {
        return userData;
    }

    public void setUserData(List userData) {
        this.userData = userData;
    }

    public FileCertificateStore getConfiguration() {
        return configuration;
    }

    public void setConfiguration(FileCertificateStore configuration) {
        this.configuration = configuration;
    }

    /**
     * The number of OpenPGP public keys (the PGP key records that are not key pairs).
     */
    public int getKeyCount() {
        return pgpKeys.size() - getKeyPairCount();
    }

    /**
     * The number of OpenPGP key pairs (SecretKey records).
     */
    public int getKeyPairCount() {
        int count = 0;
        for (Iterator i = pgpKeys.iterator(); i.hasNext(); ) {
            if (i.next() instanceof SecretKey) {
                count++;
            }
        }
        return count;
    }
}
