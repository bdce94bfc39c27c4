/*
 * Builds a KeyReference from one transaction element of an export XML file; readEntry reads its
 * children top to bottom and hands the file descriptor, schedule, archive and command sections to
 * four helper readers built in the constructor. Scalar settings whose element is absent keep the
 * value the new KeyReference already holds, read back through its getter, or take a fixed default.
 * Enum-like texts go through the private helpers, which raise a ServerException naming the element
 * or kind and the transaction id for text they cannot map. matches compares a read transaction
 * against an ID or name.
 */
package diplomat.server.db.diplomat.export.reader;

import diplomat.common.DateSource;
import diplomat.common.EncryptionType;
import diplomat.common.FileFormat;
import diplomat.common.KeyReference;
import diplomat.common.SequenceSpec;
import diplomat.common.ServerException;
import diplomat.common.TransactionCommand;
import diplomat.model.ClientServerType;
import diplomat.model.Direction;
import diplomat.model.ServerType;

import org.w3c.dom.Element;

import java.util.List;

/**
 * The Diplomat TransactionReader class reads transactions from an XML file, as the export TransactionStore writes them:
 * transaction entries inside a transactions section, each with its file descriptors, schedule,
 * e-mail notifications, archive and commands.
 *
 */
public class TransactionReader extends EntryListReader {
    /**
     * The four section readers are created once in the constructor and shared by every readEntry
     * call on this reader.
     */
    private FileDescriptorReader fileDescriptorReader;
    private SchedulePolicyReader schedulePolicyReader;
    private ArchiveReader archiveReader;
    private TransactionCommandReader transactionCommandReader;

    /**
     * Default constructor.
     *
     */
    public TransactionReader() {
        fileDescriptorReader = new FileDescriptorReader();
        schedulePolicyReader = new SchedulePolicyReader();
        archiveReader = new ArchiveReader();
        transactionCommandReader = new TransactionCommandReader();
    }

    /**
     * This method reads one transaction element. Elements the writer left out
     * keep the transaction's defaults.
     *
     * @param  element  the entry element
     * @return  the transaction, or null for another element
     * @exception  ServerException
     */
    @Override
    public Object readEntry(Element element) throws ServerException {
        // Returning null rather than throwing marks an element of another kind, so a caller can
        // pass any child of the section here.
        if (!"transaction".equals(element.getTagName())) {
            return null;
        }
        String id = XmlElements.text(element, "id");
        String type = XmlElements.text(element, "type");
        Direction direction = Direction.fromString(type);
        // An absent type reaches fromString as null; if that yields no direction the message shows
        // "null" for the type.
        if (direction == null) {
            throw new ServerException("Unknown type " + type + " of transaction " + id);
        }
        // The KeyReference is built before any other setting is read, so the getters used as
        // defaults below return its initial values.
        KeyReference transaction = new KeyReference(direction, id);
        transaction.setTimestamp(XmlElements.longValue(element, "timestamp", 0L));
        transaction.setLastUser(XmlElements.text(element, "lastUser"));
        transaction.setDescription(XmlElements.text(element, "description", transaction.getDescription()));
        // Enabled is the one flag here that defaults to true when its element is absent.
        transaction.setEnabled(XmlElements.bool(element, "enabled", true));

        // Each fileDescriptor child is read in document order and appended to the list the getter
        // returns; with no such child nothing is added.
        List fileDescriptors = transaction.getFileDescriptors();
        for (Element fileDescriptor : XmlElements.children(element, "fileDescriptor")) {
            fileDescriptors.add(fileDescriptorReader.readSection(fileDescriptor));
        }
        transaction.setSourceDateFormat(XmlElements.text(element, "sourceDateFormat", transaction.getSourceDateFormat()));
        transaction.setSourceDateRange(sequenceSpec(element, "sourceDateRange", transaction.getSourceDateRange()));
        transaction.setSourceTimeRange(sequenceSpec(element, "sourceTimeRange", transaction.getSourceTimeRange()));
        transaction.setFailIfFilesNotFound(XmlElements.bool(element, "failIfFilesNotFound", false));
        transaction.setDestinationDateFormat(
                XmlElements.text(element, "destinationDateFormat", transaction.getDestinationDateFormat()));
        // The date type is trimmed before matching; an absent element leaves the destination date
        // source untouched.
        String dateType = XmlElements.text(element, "destinationDateType");
        if (dateType != null) {
            transaction.setDestinationDateSource(dateSource(dateType.trim(), id));
        }
        transaction.setRemoveSourceDate(XmlElements.bool(element, "removeSourceDate", false));
        transaction.setRemoveSourceSequence(XmlElements.bool(element, "removeSourceSequence", false));
        transaction.setOverwrite(XmlElements.bool(element, "overwrite", false));
        transaction.setAttemptSourceDelete(XmlElements.bool(element, "attemptSourceDelete", false));
        transaction.setAllowZeroLength(XmlElements.bool(element, "allowZeroLength", false));
        transaction.setSourcePartnerId(XmlElements.text(element, "sourcePartnerID"));
        transaction.setDestinationPartnerId(XmlElements.text(element, "destinationPartnerID"));
        transaction.setEncryptDecrypt(XmlElements.bool(element, "encryptDecrypt", false));
        // Example: "a;;b;" splits to a, empty, b (split drops the trailing empty string), and the
        // empty name is skipped, adding a and b; "" splits to one empty string and adds nothing.
        String aekNames = XmlElements.text(element, "aekNames");
        if (aekNames != null) {
            // Joined with ";"; an empty text is an empty list.
            String[] names = aekNames.split(";");
            for (int i = 0; i < names.length; i++) {
                if (names[i].length() > 0) {
                    transaction.getAekNames().add(names[i]);
                }
            }
        }
        transaction.setWarnAek(XmlElements.bool(element, "warnAek", false));
        transaction.setSignAuthenticate(XmlElements.bool(element, "signAuthenticate", false));
        transaction.setAsciiArmoring(XmlElements.bool(element, "asciiArmoring", false));
        transaction.setCanonicalText(XmlElements.bool(element, "canonicalText", false));
        // compression is written twice with the same value; the first one is read.
        transaction.setCompression(XmlElements.bool(element, "compression", false));
        transaction.setSourceFtpMode(fileFormat(element, "sourceFTPMode", transaction.getSourceFtpMode(), id));
        transaction.setDestinationFtpMode(
                fileFormat(element, "destinationFTPMode", transaction.getDestinationFtpMode(), id));

        // An absent schedule keeps the transaction's own schedule instead of setting null.
        Element schedule = XmlElements.child(element, "schedule");
        if (schedule != null) {
            transaction.setSchedule(schedulePolicyReader.readSection(schedule));
        }
        Element notifications = XmlElements.child(element, "emailNotifications");
        if (notifications != null) {
            // Written as the settings' class, then the settings serialized; empty for none.
            Object value = XmlElements.object(notifications, "notificationData");
            // A null value passes this check, so an emailNotifications element without
            // notificationData sets the settings to null.
            if (value != null && !(value instanceof KeyReference.NotificationSettings)) {
                throw new ServerException("E-mail notifications of transaction " + id + " are a "
                        + value.getClass().getName());
            }
            transaction.setNotificationSettings((KeyReference.NotificationSettings) value);
        }
        // child returns null when there is no archive element, and that null goes straight to
        // ArchiveReader.readSection.
        transaction.setArchive(archiveReader.readSection(XmlElements.child(element, "archive")));
        transaction.setTroubleShooting(XmlElements.bool(element, "troubleShooting", false));
        // Both commands are named transactionCommand: the first is command 1, the second command 2.
        List<Element> commands = XmlElements.children(element, "transactionCommand");
        // Only the first two transactionCommand children are read; the defaults PRE and POST apply
        // when a section names no type, and any further children are not read.
        if (commands.size() > 0) {
            TransactionCommand command = transactionCommandReader.readSection(commands.get(0), "PRE");
            transaction.setTransactionCommand1(command);
        }
        if (commands.size() > 1) {
            TransactionCommand command = transactionCommandReader.readSection(commands.get(1), "POST");
            transaction.setTransactionCommand2(command);
        }
        transaction.setThirdPartyEncryption(XmlElements.bool(element, "thirdPartyEncryption", false));
        String encProdType = XmlElements.text(element, "encProdType");
        if (encProdType != null) {
            // Unlike the destination date type, this text is passed to fromString without
            // trimming.
            ClientServerType product = ClientServerType.fromString(encProdType);
            if (product == null) {
                throw new ServerException("Unknown encryption product " + encProdType + " of transaction " + id);
            }
            transaction.setEncProdType(product);
        }
        transaction.setEncProdLoc(XmlElements.text(element, "encProdLoc", transaction.getEncProdLoc()));
        transaction.setConfigFile(XmlElements.text(element, "configFile", transaction.getConfigFile()));
        transaction.setTpSigKeyId(XmlElements.text(element, "tpSigKeyID", transaction.getTpSigKeyId()));
        transaction.setDecryptType(encryptionType(element, "decryptType", transaction.getDecryptType(), id));
        transaction.setEncryptType(encryptionType(element, "encryptType", transaction.getEncryptType(), id));
        transaction.setTpEncKeyId(XmlElements.text(element, "tpEncKeyID", transaction.getTpEncKeyId()));
        transaction.setDefEncKey(XmlElements.bool(element, "defEncKey", false));
        transaction.setDefSigKey(XmlElements.bool(element, "defSigKey", false));
        transaction.setDiscardPaths(XmlElements.bool(element, "discardPaths", false));
        String osType = XmlElements.text(element, "targetOsType");
        if (osType != null) {
            ServerType serverType = ServerType.fromString(osType);
            if (serverType == null) {
                throw new ServerException("Unknown target OS type " + osType + " of transaction " + id);
            }
            transaction.setTargetOsType(serverType);
        }
        // The flag's current value is the default, so an absent element leaves it unchanged.
        transaction.setUpdatedToV35(XmlElements.bool(element, "updatedToV35", transaction.isUpdatedToV35()));
        // An empty passphrase is written as no element.
        transaction.setPassphrase(passphrase(element, "passphrase"));
        // Absent passphrase elements become empty arrays through the helper, never null.
        transaction.setConventionalPassphrase(passphrase(element, "coventionalPassphrase"));
        transaction.setArchivePassphrase(passphrase(element, "archivePassphrase"));
        return transaction;
    }

    /**
     * A transaction matches by its ID, which is also its name.
     */
    @Override
    protected boolean matches(Object entry, String id, String name) {
        // The transaction's ID and name are passed to XmlElements.matches, so a null ID and name
        // match every transaction and otherwise either one equal is enough.
        KeyReference transaction = (KeyReference) entry;
        return XmlElements.matches(id, name, transaction.getId(), transaction.getName());
    }

    /**
     * This method reads a date or time range, of which only the kind is
     * written.
     */
    private static SequenceSpec sequenceSpec(Element element, String name, SequenceSpec dflt) {
        // Only the range kind is restored: the new SequenceSpec gets its type and keeps whatever
        // else its constructor sets; an absent element returns the given default object itself.
        String type = XmlElements.text(element, name);
        if (type == null) {
            return dflt;
        }
        SequenceSpec spec = new SequenceSpec();
        spec.setType(type);
        return spec;
    }

    /**
     * Tries each DateSource in declaration order and returns the first whose type or toString
     * equals the text ignoring case; with no match it throws, so a present but unknown value never
     * falls back to a default.
     */
    private static DateSource dateSource(String text, String id) throws ServerException {
        for (DateSource source : DateSource.values()) {
            if (source.getType().equalsIgnoreCase(text) || source.toString().equalsIgnoreCase(text)) {
                return source;
            }
        }
        throw new ServerException("Unknown destination date type " + text + " of transaction " + id);
    }

    /**
     * Absent element returns the default; present text that FileFormat.fromString cannot map
     * throws with the element name, e.g. "Unknown sourceFTPMode X of transaction T1".
     */
    private static FileFormat fileFormat(Element element, String name, FileFormat dflt, String id)
            throws ServerException {
        String text = XmlElements.text(element, name);
        if (text == null) {
            return dflt;
        }
        FileFormat format = FileFormat.fromString(text);
        if (format == null) {
            throw new ServerException("Unknown " + name + " " + text + " of transaction " + id);
        }
        return format;
    }

    /**
     * Same scheme as fileFormat for encryption types: absent keeps the default, unmappable text
     * throws naming decryptType or encryptType.
     */
    private static EncryptionType encryptionType(Element element, String name, EncryptionType dflt, String id)
            throws ServerException {
        String text = XmlElements.text(element, name);
        if (text == null) {
            return dflt;
        }
        EncryptionType type = EncryptionType.fromString(text);
        if (type == null) {
            throw new ServerException("Unknown " + name + " " + text + " of transaction " + id);
        }
        return type;
    }

    /**
     * Decryption failures from XmlElements.passphrase propagate as ServerException; only a missing
     * element turns into an empty array.
     */
    private static char[] passphrase(Element element, String name) throws ServerException {
        char[] passphrase = XmlElements.passphrase(element, name);
        return passphrase == null ? new char[0] : passphrase;
    }

}
