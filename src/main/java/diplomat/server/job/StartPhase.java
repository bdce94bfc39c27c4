package diplomat.server.job;

/**
 * The start of a job's run, between its creation and the scan of its source.
 */
public class StartPhase {

    private final Transaction job;

    public StartPhase(Transaction job) {
        this.job = job;
    }
}
