package diplomat.model;

import diplomat.common.NamedConstant;

/**
 * The step a running job is at: logging, scanning for source files, transferring, waiting to retry.
 */
public class JobStage extends NamedConstant {

    public static final JobStage LOGGING = new JobStage("LOGGING");
    public static final JobStage SOURCE_FILE_SCANNING = new JobStage("SOURCE_FILE_SCANNING");
    public static final JobStage WAITING_TO_RETRY = new JobStage("WAITING_TO_RETRY");
    public static final JobStage TRANSFERRING = new JobStage("TRANSFERRING");

    private JobStage(String name) {
        super(name);
    }

    public JobStage(JobStage stage) {
        super(stage.name);
    }
}
