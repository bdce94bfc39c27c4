package diplomat.server.job;

/**
 * The start of a job's run, between its creation and the scan of its source.
 */
public class StartPhase {

    public StartPhase(Transaction job) {
    }
}
