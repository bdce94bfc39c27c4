package diplomat.server.ftp;

/**
 * A client command run on its own thread, so that its caller can stop waiting for it. Read the
 * result only after the thread has finished.
 */
abstract class FtpTask implements Runnable {

    private boolean successful = false;

    private Exception exception = null;

    @Override
    public void run() {
        successful = false;
        exception = null;
        try {
            execute();
            successful = true;
        } catch (Exception e) {
            exception = e;
        }
    }

    /**
     * The command itself.
     */
    protected abstract void execute() throws Exception;

    public boolean isSuccessful() {
        return successful;
    }

    /**
     * What the command threw, or null.
     */
    public Exception getException() {
        return exception;
    }
}
