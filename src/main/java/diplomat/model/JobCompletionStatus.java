package diplomat.model;

import diplomat.common.EnumNames;

/**
 * How a job ended.
 */
public enum JobCompletionStatus {
    SUCCESSFUL,
    WARNING,
    ERROR,
    CRITICAL,
    CANCELLED,
    TERMINATED,
    FILE_NOT_FOUND,
    REQUIRED_FILE_NOT_FOUND,
    PREVIEW_LICENSE;

    /**
     * The constant of the given name, as toString gives it (case ignored); null for null.
     */
    public static JobCompletionStatus fromString(String value) {
        return EnumNames.parse(JobCompletionStatus.class, value);
    }
}
