package diplomat.common;

/**
 * The features a licence may grant.
 */
public enum FeatureFlag {
    AUDIT_CRITICAL,
    AUDIT_TRAIL,
    BUSINESS_USER_EMAIL,
    JOB_SUSPENSION,
    PAGING,
    THIRD_PARTY_SCHEDULING,
    USER_ACTIVITY;
}
