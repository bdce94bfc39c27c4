package diplomat.model;

/**
 * Which files of a job go to the archive (and to whom crypto copies go): the source files, the
 * destination files or both.
 */
public enum EmailRecipients {
    SOURCE,
    DESTINATION,
    BOTH;

    /**
     * Parses the name given by toString, ignoring case; null for an unknown or null name.
     */
    public static EmailRecipients fromString(String name) {
        if (name != null) {
            for (EmailRecipients recipients : values()) {
                if (recipients.name().equalsIgnoreCase(name.trim())) {
                    return recipients;
                }
            }
        }
        return null;
    }
}
