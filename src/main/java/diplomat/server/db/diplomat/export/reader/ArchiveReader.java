package diplomat.server.db.diplomat.export.reader;

import diplomat.common.ArchiveSettings;
import diplomat.common.ServerException;
import diplomat.model.EmailRecipients;

import org.w3c.dom.Element;

/**
 * The Diplomat ArchiveReader class reads a transaction's archive section of an XML file, as ArchiveWriter writes it.
 *
 */
public class ArchiveReader {
    /**
     * Default constructor.
     *
     */
    public ArchiveReader() {
    }

    /**
     * This method reads an archive section: the file type is stored by its
     * constant name, the trigger type by its display name.
     *
     * @param  section  the archive element, or null
     * @return  the archive settings, or null when there is no section
     * @exception  ServerException  for an unknown file or trigger type
     */
    public ArchiveSettings readSection(Element section) throws ServerException {
        if (section == null) {
            return null;
        }
        ArchiveSettings archive = new ArchiveSettings();
        archive.setSkip(XmlElements.bool(section, "skip", false));
        archive.setTransactionSubdirectory(XmlElements.bool(section, "transactionSubdirectory", false));
        archive.setLocation(XmlElements.text(section, "location"));
        archive.setZip(XmlElements.bool(section, "zip", false));
        String fileType = XmlElements.text(section, "fileType");
        if (fileType != null) {
            EmailRecipients recipients = EmailRecipients.fromString(fileType);
            if (recipients == null) {
                throw new ServerException("Unknown archive file type " + fileType);
            }
            archive.setFileType(recipients);
        }
        String triggerType = XmlElements.text(section, "triggerType");
        if (triggerType != null) {
            archive.setTriggerType(triggerType(triggerType.trim()));
        }
        return archive;
    }

    /**
     * This method finds a trigger type by its display name, or by its
     * constant name.
     */
    private static ArchiveSettings.TriggerType triggerType(String text) throws ServerException {
        for (ArchiveSettings.TriggerType type : ArchiveSettings.TriggerType.values()) {
            if (type.getName().equalsIgnoreCase(text) || type.name().equalsIgnoreCase(text)) {
                return type;
            }
        }
        throw new ServerException("Unknown archive trigger type " + text);
    }

}
