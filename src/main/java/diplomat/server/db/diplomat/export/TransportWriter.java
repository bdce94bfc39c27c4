package diplomat.server.db.diplomat.export;

/**
 * The Diplomat TransportWriter class is used to write a partner's transport settings
 * to an XML file.
 *
 */
public class TransportWriter extends SerializedObjectWriter {
    /**
     * Default constructor.
     *
     */
    public TransportWriter() {
        super("transportClass", "transportData");
    }
}
