package diplomat.server.job;

import diplomat.common.KeyReference;
import diplomat.model.FileSpec;
import diplomat.server.scheduler.TransactionScheduler;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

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
                deliveryPhase.deliverFiles(this::encode);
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

    /**
     * Compresses, signs or encrypts the file with the OpenPGP engine, giving the file to deliver:
     * a copy of the file, which the delivery deletes once it is sent.
     */
    private File encode(File file) throws IOException {
        // The source agent may hand over the source file itself, so the step works on a copy
        File copy = File.createTempFile("encode", ".tmp");
        try {
            Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            server.exportToFile(copy, this);
        }
        catch (IOException | RuntimeException e) {
            copy.delete();
            throw e;
        }
        return copy;
    }
}
