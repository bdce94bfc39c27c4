package diplomat.model;

/**
 * The category of a user activity that concerns no single entity (e.g. a global job suspension).
 */
public enum ActivityCategory {
    JOB_SUSPENSION;
}
