package diplomat.server.job;

/**
 * A piece of text that a job builds up, such as a log or a report, read once it is ready.
 */
public interface TextSource {

    /**
     * The text, or null when there is none yet.
     */
    String getText();

    /**
     * The length of the text, -1 when there is none.
     */
    int getLength();

    boolean isReady();

    /**
     * Drops the text gathered so far.
     */
    void reset();
}
