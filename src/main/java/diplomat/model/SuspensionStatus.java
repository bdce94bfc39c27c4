package diplomat.model;

/**
 * The suspension state reported for the server, an entity or a transaction.
 */
public enum SuspensionStatus {
    NONE,
    ACTIVE,
    SUSPENDED,
    PARTIAL,
    ALL,
    DB_MERGE,
    BLOCKED,
    TRANSACTION_SUSPENDED,
    THIRD_PARTY_ALLOWED,
    SCRIPTED_ONLY;
}
