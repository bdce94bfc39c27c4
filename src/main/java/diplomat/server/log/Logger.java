package diplomat.server.log;

import diplomat.server.ServerPaths;

import java.io.File;
import java.util.logging.Level;

/**
 * The server's log, backed by java.util.logging (logger "diplomat.server"). Each call that writes
 * returns the entry it wrote, or null when its level is turned off, so that a job copies into its
 * own log only what the server log shows.
 */
public class Logger {

    private static final java.util.logging.Logger LOG = java.util.logging.Logger.getLogger("diplomat.server");

    private Logger() {
    }

    public static File getLogDirectory() {
        return ServerPaths.getLogDirectory();
    }

    /**
     * The name of the lowest level written, e.g. "INFO"; inherited from the parent loggers when
     * the server logger has none of its own.
     */
    public static String getLogLevel() {
        java.util.logging.Logger logger = LOG;
        while (logger.getLevel() == null && logger.getParent() != null)
            logger = logger.getParent();
        return logger.getLevel() == null ? Level.INFO.getName() : logger.getLevel().getName();
    }

    /** Trace output goes only to the server log. */
    public static void trace(String message) {
        log(Level.FINEST, message, null);
    }

    public static LogEntry debug(String message) {
        return log(Level.FINE, message, null);
    }

    public static LogEntry config(String message) {
        return log(Level.CONFIG, message, null);
    }

    public static LogEntry info(String message) {
        return log(Level.INFO, message, null);
    }

    public static LogEntry logInfo(String message) {
        return info(message);
    }

    /** A message for the job's reader, at the INFO level. */
    public static LogEntry message(String message) {
        return log(Level.INFO, message, null);
    }

    public static LogEntry warn(String message) {
        return log(Level.WARNING, message, null);
    }

    public static LogEntry warn(String message, Throwable thrown) {
        return log(Level.WARNING, message, thrown);
    }

    public static LogEntry warning(String message) {
        return warn(message);
    }

    public static LogEntry logWarning(String message) {
        return warn(message);
    }

    public static LogEntry error(String message) {
        return log(Level.SEVERE, message, null);
    }

    public static LogEntry error(String message, Throwable thrown) {
        return log(Level.SEVERE, message, thrown);
    }

    public static LogEntry logError(String message, Throwable thrown) {
        return error(message, thrown);
    }

    public static LogEntry exception(String message, Throwable thrown) {
        return log(Level.SEVERE, message, thrown);
    }

    public static LogEntry failure(String message, Throwable thrown) {
        return log(Level.SEVERE, message, thrown);
    }

    public static LogEntry severe(String message) {
        return log(Level.SEVERE, message, null);
    }

    /** An error the server cannot go on after. */
    public static LogEntry fatal(String message) {
        return log(Level.SEVERE, "FATAL: " + message, null);
    }

    /**
     * Writes the entry, naming as its source the first caller outside this class.
     */
    private static LogEntry log(Level level, String message, Throwable thrown) {
        if (!LOG.isLoggable(level))
            return null;
        LogEntry entry = new LogEntry(level, message, thrown);
        entry.setLoggerName(LOG.getName());
        StackWalker.getInstance().walk(frames -> frames
                .filter(f -> !f.getClassName().equals(Logger.class.getName())).findFirst())
                .ifPresent(f -> {
                    entry.setSourceClassName(f.getClassName());
                    entry.setSourceMethodName(f.getMethodName());
                });
        LOG.log(entry);
        return entry;
    }
}
