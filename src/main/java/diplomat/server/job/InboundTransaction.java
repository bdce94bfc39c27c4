package diplomat.server.job;

import diplomat.common.KeyReference;
import diplomat.model.FileSpec;
import diplomat.server.scheduler.TransactionScheduler;

/**
 * A job that brings files in: each file is decrypted and its signature verified, as the definition asks, before delivery.
 */
public class InboundTransaction extends Transaction {

    InboundTransaction(TransactionScheduler host, KeyReference definition, boolean retryAllowed,
            FileSpec fileSpec, int delay) {
        super(host, definition, retryAllowed, fileSpec, delay);
    }

    /**
     * Scans the source, delivers the files found and ends the job; the end runs whatever happened.
     */
    @Override
    public void run() {
        try {
            super.run();
            if (isRunning())
                deliveryPhase.deliverFiles();
        }
        catch (ThreadDeath e) {
            throw e;
        }
        catch (Throwable e) {
            failJob("Unexpected error", e);
        }
        finally {
            finish();
        }
    }
}
