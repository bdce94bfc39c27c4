package diplomat.common;

/**
 * The kind of a stored record; each kind is kept in one table of the datastore and one XML store.
 */
public enum RecordType {
    CONFIG_SETTINGS,
    EXTERNAL_PARTNER,
    INBOUND_TRANSACTION,
    INTERNAL_PARTNER,
    JOB_SUSPENSION,
    KEY_PAIR,
    OUTBOUND_TRANSACTION,
    PUBLIC_KEY,
    SSH_KEY,
    SSL_CERTIFICATE,
    USER;

    /** OpenPGP keys: public keys and key pairs. */
    public boolean isKeys() {
        return this == PUBLIC_KEY || this == KEY_PAIR;
    }

    public boolean isPartners() {
        return this == EXTERNAL_PARTNER || this == INTERNAL_PARTNER;
    }

    public boolean isSshKeys() {
        return this == SSH_KEY;
    }

    /** Monitored SSL certificates. */
    public boolean isSshCerts() {
        return this == SSL_CERTIFICATE;
    }

    public boolean isTransactions() {
        return this == INBOUND_TRANSACTION || this == OUTBOUND_TRANSACTION;
    }

    public boolean isUsers() {
        return this == USER;
    }

    public boolean isConfigSettings() {
        return this == CONFIG_SETTINGS;
    }

    public boolean isJobSuspension() {
        return this == JOB_SUSPENSION;
    }
}
