package diplomat.model;

import diplomat.common.EnumNames;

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
        return EnumNames.find(EmailRecipients.class, name);
    }
}
