package diplomat.common;

import diplomat.model.ConnectionType;
import lombok.Getter;
import lombok.Setter;

/**
 * A trading partner: one end of a transaction (external, or internal to the organisation), with
 * the transport settings used to reach it, its authentication key and its OpenPGP keys. The
 * transport settings are one object, seen through the accessor each caller uses (endpoint,
 * connection, connection settings, authentication).
 */
public class Partner extends CertificateInfo {

    @Getter
    @Setter
    private String name;
    @Getter
    @Setter
    private String description;
    @Getter
    @Setter
    private PartnerType type = PartnerType.EXTERNAL;
    @Getter
    @Setter
    private Transport transport;
    @Getter
    @Setter
    private KeySet keyPair = new KeySet();
    @Getter
    @Setter
    private boolean disabled;
    /** Embedded partners belong to a single transaction and are saved with it. */
    @Getter
    @Setter
    private boolean embedded;
    /** Transient partners are not listed, searched or checked against running jobs. */
    private boolean transientPartner;
    @Getter
    @Setter
    private boolean promptToSave;

    /** An empty partner record, filled in by the reader of a stored partner. */
    public Partner() {
    }

    /**
     * A transaction's own partner, saved with it; its endpoint is a local folder until the
     * transaction's editor sets another.
     */
    public static Partner embedded() {
        Partner partner = new Partner();
        partner.type = PartnerType.EXTERNAL;
        partner.transport = new DatabaseDestination();
        partner.keyPair = new KeySet();
        partner.embedded = true;
        return partner;
    }

    public Partner(Partner other) {
        super(other);
        this.name = other.name;
        this.description = other.description;
        this.type = other.type;
        this.transport = other.transport;
        this.keyPair = other.keyPair;
        this.disabled = other.disabled;
        this.embedded = other.embedded;
        this.transientPartner = other.transientPartner;
        this.promptToSave = other.promptToSave;
    }

    @Override
    public RecordType getRecordType() {
        return type == PartnerType.INTERNAL ? RecordType.INTERNAL_PARTNER : RecordType.EXTERNAL_PARTNER;
    }

    public boolean isTransient() {
        return transientPartner;
    }

    public boolean isInternal() {
        return type == PartnerType.INTERNAL;
    }

    /** The name transactions reference the partner by: its id. */
    public String getPartnerName() {
        return getId();
    }

    /** The kind of entity, for suspension reports: an external or an internal partner. */
    public RecordType getEntityType() {
        return getRecordType();
    }

    /** The partner's endpoint: where its files are read or written. */
    public Transport getEndpoint() {
        return transport;
    }

    public Transport getConnection() {
        return transport;
    }

    public Transport getConnectionSettings() {
        return transport;
    }

    public Transport getAuthentication() {
        return transport;
    }

    /** How files are moved to or from the partner (FTP, e-mail...): the kind of its transport. */
    public ConnectionType getTransportMethod() {
        return transport == null ? null : transport.getKind();
    }

    public KeySet getKeySet() {
        return keyPair;
    }

    /** The public key files sent to the partner are encrypted to, once resolved. */
    public PgpKey getEncryptionKey() {
        return keyPair == null ? null : keyPair.getReceiverKey();
    }

    /** The key pair files from the partner are signed with, once resolved. */
    public PgpKey getSignatureKey() {
        return keyPair == null ? null : keyPair.getSenderKey();
    }

    /** Sets the key pair the partner signs outbound files with (a Diplomat key id). */
    public void setOutboundKey(String keyId) {
        if (keyPair == null) {
            keyPair = new KeySet();
        }
        keyPair.setSecretKeyId(keyId);
    }

    /** Sets the public key inbound files for the partner are encrypted to (a Diplomat key id). */
    public void setInboundKey(String keyId) {
        if (keyPair == null) {
            keyPair = new KeySet();
        }
        keyPair.setPublicKeyId(keyId);
    }

    /** Whether the endpoint names an authentication key ("No Key Selected" or "" names none). */
    public boolean hasAuthKey() {
        KeySource key = transport == null ? null : transport.getKey();
        return key != null && key.toString() != null && key.toString().length() > 0
                && !key.toString().equals("No Key Selected");
    }

    /** Whether the partner's key set names the given OpenPGP key. */
    public boolean usesKey(String keyId) {
        return keyPair != null
                && (keyId.equals(keyPair.getEncryptionKeyId()) || keyId.equals(keyPair.getSigningKeyId()));
    }

    /** Whether the partner authenticates with the given SSH key. */
    public boolean usesSshKey(String sshKeyId) {
        KeySource key = transport == null ? null : transport.getKey();
        return key instanceof FileSpecBase && sshKeyId.equals(((FileSpecBase) key).getSshKeyName());
    }

    /** Whether the partner's connection pins the given SSL certificate. */
    public boolean usesCertificate(String certificateId) {
        TransferAccount account = transport == null ? null : transport.getAccount();
        return account instanceof FileSpecBase
                && certificateId.equals(((FileSpecBase) account).getCertificateName());
    }

    /** Whether the given field contains the value, ignoring case. */
    public boolean matches(SearchField field, String value) {
        String text;
        if (field == SearchField.ID) {
            text = getId();
        } else if (field == SearchField.NAME) {
            text = name;
        } else {
            text = description;
        }
        return text != null && value != null && text.toLowerCase().contains(value.toLowerCase());
    }
}
