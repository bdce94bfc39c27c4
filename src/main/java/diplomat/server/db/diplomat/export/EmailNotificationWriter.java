package diplomat.server.db.diplomat.export;

/**
 * The Diplomat EmailNotificationWriter class is used to write a transaction's e-mail notification settings
 * to an XML file.
 *
 */
public class EmailNotificationWriter extends SerializedObjectWriter {
    /**
     * Default constructor.
     *
     */
    public EmailNotificationWriter() {
        super("notificationClass", "notificationData");
    }
}
