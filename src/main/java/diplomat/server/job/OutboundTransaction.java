package diplomat.server.job;

import diplomat.common.KeyReference;
import diplomat.model.FileSpec;
import diplomat.server.scheduler.TransactionScheduler;

/**
 * A job that sends files out: each file is compressed, signed and encrypted, as the definition asks, before delivery.
 */
public class OutboundTransaction extends Transaction {

    OutboundTransaction(TransactionScheduler host, KeyReference definition, boolean retryAllowed,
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
