package diplomat.server.handlers;

/**
 * Handles the work of a job context; the job context only holds it.
 */
public interface Handler {
}
