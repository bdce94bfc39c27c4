package diplomat.server.log;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * One message that Logger wrote: its level, text, time and any exception; a job copies it into
 * its own log.
 */
public class LogEntry extends LogRecord {

    LogEntry(Level level, String message, Throwable thrown) {
        super(level, message);
        setThrown(thrown);
    }
}
