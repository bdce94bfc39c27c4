package diplomat.model;

import diplomat.common.NamedConstant;

/**
 * How the transfer of one file ended: successful, finished with a warning, failed or delivered.
 */
public class FileCompletionStatus extends NamedConstant {

    public static final FileCompletionStatus SUCCESSFUL = new FileCompletionStatus("SUCCESSFUL");
    public static final FileCompletionStatus FINISHED = new FileCompletionStatus("FINISHED");
    public static final FileCompletionStatus FAILED = new FileCompletionStatus("FAILED");
    public static final FileCompletionStatus DELIVERED = new FileCompletionStatus("DELIVERED");

    private static final FileCompletionStatus[] VALUES = { SUCCESSFUL, FINISHED, FAILED, DELIVERED };

    private FileCompletionStatus(String name) {
        super(name);
    }

    public FileCompletionStatus(FileCompletionStatus status) {
        super(status.name);
    }

    /**
     * A new status of the given name, as toString gives it.
     */
    public static FileCompletionStatus fromString(String value) {
        if (value == null) {
            return null;
        }
        for (FileCompletionStatus status : VALUES) {
            if (status.name.equalsIgnoreCase(value.trim())) {
                return new FileCompletionStatus(status);
            }
        }
        throw new IllegalArgumentException("Unknown file completion status: " + value);
    }
}
