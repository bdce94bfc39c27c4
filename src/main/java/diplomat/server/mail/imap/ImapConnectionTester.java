package diplomat.server.mail.imap;

import diplomat.common.MailServerSettings;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * A simple test to determine if we can connect to an IMAP server in another
 * thread using the parameters passed in.
 */
public class ImapConnectionTester {

    
    /**
     * Tries to connect to an IMAP server.
     * @param settings  The parameters needed to connect
     * @return  True if connected successfully
     * @throws IOException  An error occured while trying to connect
     */
	public static boolean testConnection(MailServerSettings settings) throws IOException {
		ConnectTask task = new ConnectTask(settings.getHost(), 
				settings.getUser(), settings.getPassword());
		if (settings.getPort() > 0) {
			task.port = settings.getPort();
		}

		Thread thread = new Thread(task);
		thread.start();

        // Wait 30 seconds. If we haven't connected fail
        try {
            // Waits at most 30000 ms, which is 30 seconds. An interrupt ends the wait early and
            // the attempt, and is kept for the caller.
            thread.join(30000L);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            thread.interrupt();
            throw new InterruptedIOException("Interrupted while connecting to IMAP server");
        }

        // A live thread means connect has not returned yet. The task's fields are read only after
        // the thread has ended.
        if (thread.isAlive()) {
            // We timed out
            thread.interrupt();
            throw new IOException("Timeout trying to connect to IMAP server");
        } else if (!task.isConnected()) {
        	if (task.getError() != null) {
        		throw new IOException(task.getErrorMessage(), task.getError());
        	} else {
        		throw new IOException(task.getErrorMessage());
        	}        	
        }

        return true;
    }
}
