package diplomat.common;

import diplomat.model.JobStage;

/**
 * The execution state of a job (pending, running, complete...), with the stage a running job is in.
 */
public class JobStatus extends NamedConstant {

    public static final JobStatus PENDING = new JobStatus("PENDING");
    public static final JobStatus QUEUED = new JobStatus("QUEUED");
    public static final JobStatus DELAYING = new JobStatus("DELAYING");
    public static final JobStatus RUNNING = new JobStatus("RUNNING");
    public static final JobStatus CANCELLING = new JobStatus("CANCELLING");
    public static final JobStatus CANCELLED = new JobStatus("CANCELLED");
    public static final JobStatus TERMINATING = new JobStatus("TERMINATING");
    public static final JobStatus FAILED = new JobStatus("FAILED");
    public static final JobStatus COMPLETE = new JobStatus("COMPLETE");
    /**
     * The schedulers test for COMPLETED where the job sets COMPLETE: both name the one finished state.
     */
    public static final JobStatus COMPLETED = COMPLETE;

    private static final JobStatus[] VALUES = {
        PENDING, QUEUED, DELAYING, RUNNING, CANCELLING, CANCELLED, TERMINATING, FAILED, COMPLETE
    };

    private JobStage stage;

    private JobStatus(String name) {
        super(name);
    }

    /**
     * A fresh copy of the given status (the constants are shared, the copy may take a stage).
     */
    public JobStatus(JobStatus status) {
        super(status.name);
        this.stage = status.stage == null ? null : new JobStage(status.stage);
    }

    /**
     * A new status of the given name, as toString gives it ("COMPLETED" reads as COMPLETE).
     */
    public static JobStatus fromString(String value) {
        if (value == null) {
            return null;
        }
        String s = value.trim();
        if (s.equalsIgnoreCase("COMPLETED")) {
            return new JobStatus(COMPLETE);
        }
        for (JobStatus status : VALUES) {
            if (status.name.equalsIgnoreCase(s)) {
                return new JobStatus(status);
            }
        }
        throw new IllegalArgumentException("Unknown job status: " + value);
    }

    /**
     * The stage a running job is in; it does not count when statuses are compared.
     */
    public JobStage getStage() {
        return stage;
    }

    public void setStage(JobStage stage) {
        this.stage = stage;
    }
}
