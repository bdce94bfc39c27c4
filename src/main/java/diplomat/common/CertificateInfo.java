package diplomat.common;

import lombok.Getter;
import lombok.Setter;

/**
 * Root of every stored entity (keys, certificates, partners, transactions, users, configuration
 * records); also used on its own as a summary of an entity (its id and record type). Two infos are
 * equal when they have the same id and record type, so a summary equals the entity it was made from.
 */
public class CertificateInfo implements java.io.Serializable {

    @Getter
    @Setter
    private String id;
    private RecordType recordType;
    /** When the entity was last changed (milliseconds since the epoch). */
    @Getter
    @Setter
    private long timestamp;
    /** The name of the user who last changed the entity. */
    @Getter
    @Setter
    private String lastUser;

    /** For subclasses that answer getRecordType() themselves. */
    protected CertificateInfo() {
    }

    protected CertificateInfo(RecordType recordType) {
        this.recordType = recordType;
    }

    /** The summary of an entity. */
    public CertificateInfo(CertificateInfo entity) {
        this.id = entity.getId();
        this.recordType = entity.getRecordType();
        this.timestamp = entity.getTimestamp();
        this.lastUser = entity.getLastUser();
    }

    public RecordType getRecordType() {
        return recordType;
    }

    /** Records who changed the entity, and when. */
    public void setModifiedBy(Requester requester) {
        this.lastUser = requester == null ? null : requester.toString();
        this.timestamp = System.currentTimeMillis();
    }

    /** Records the user who created or imported the entity as its last user. */
    public void setOwner(Requester requester) {
        setModifiedBy(requester);
    }

    /** An OpenPGP public key (not a key pair). */
    public boolean isPgpKey() {
        return getRecordType() == RecordType.PUBLIC_KEY;
    }

    /** An OpenPGP key pair. */
    public boolean isSecretKey() {
        return getRecordType() == RecordType.KEY_PAIR;
    }

    /** Any OpenPGP key: a public key or a key pair. */
    public boolean isKey() {
        return getRecordType() != null && getRecordType().isKeys();
    }

    public boolean isSshKey() {
        return getRecordType() == RecordType.SSH_KEY;
    }

    public boolean isCertificate() {
        return getRecordType() == RecordType.SSL_CERTIFICATE;
    }

    public boolean isPartner() {
        return getRecordType() != null && getRecordType().isPartners();
    }

    public boolean isTransaction() {
        return getRecordType() != null && getRecordType().isTransactions();
    }

    public boolean isUser() {
        return getRecordType() == RecordType.USER;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof CertificateInfo)) {
            return false;
        }
        CertificateInfo that = (CertificateInfo) other;
        return getRecordType() == that.getRecordType()
                && (getId() == null ? that.getId() == null : getId().equals(that.getId()));
    }

    @Override
    public int hashCode() {
        return (getId() == null ? 0 : getId().hashCode()) * 31
                + (getRecordType() == null ? 0 : getRecordType().hashCode());
    }
}
