package diplomat.model;

/**
 * The step a running job is at: logging, scanning for source files, transferring, waiting to retry.
 */
public class JobStage implements java.io.Serializable {

    public static final JobStage LOGGING = new JobStage("LOGGING");
    public static final JobStage SOURCE_FILE_SCANNING = new JobStage("SOURCE_FILE_SCANNING");
    public static final JobStage WAITING_TO_RETRY = new JobStage("WAITING_TO_RETRY");
    public static final JobStage TRANSFERRING = new JobStage("TRANSFERRING");

    private final String name;

    private JobStage(String name) {
        this.name = name;
    }

    public JobStage(JobStage stage) {
        this.name = stage.name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof JobStage && ((JobStage) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
