package diplomat.server.db.diplomat.export;

import diplomat.common.CertificateInfo;
import diplomat.common.FileFilter;
import diplomat.common.KeyReference;
import diplomat.common.ServerException;
import diplomat.server.Codec;
import diplomat.server.db.diplomat.export.reader.TransactionReader;
import diplomat.server.log.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The Diplomat TransactionStore class is used to read and write a transaction
 * list to an XML file.
 *
 */
public class TransactionStore extends XmlFileStore {
    /**
     * Each nested writer keeps its own stream and depth; writeTransaction passes in the current
     * ones for every section it writes.
     */
    private TransactionReader transactionIndex;
    private ArchiveWriter archiveWriter;
    private EmailNotificationWriter emailNotificationWriter;
    private SchedulePolicyWriter schedulePolicyWriter;
    private FileDescriptorWriter fileDescriptorWriter;
    private TransactionCommandWriter transactionCommandWriter;

    /**
     * Default constructor.
     *
     */
    public TransactionStore() {
        transactionIndex = new TransactionReader();
        archiveWriter = new ArchiveWriter();
        emailNotificationWriter = new EmailNotificationWriter();
        schedulePolicyWriter = new SchedulePolicyWriter();
        fileDescriptorWriter = new FileDescriptorWriter();
        transactionCommandWriter = new TransactionCommandWriter();
    }
    
    /**
     * Constructor.
     *
     * @param  configDir  the directory of the store file
     * @exception  ServerException
     */
    public TransactionStore(File configDir) throws ServerException {
        super(configDir, "transactions.xml", "Transactions");
        transactionIndex = new TransactionReader();
        archiveWriter = new ArchiveWriter();
        emailNotificationWriter = new EmailNotificationWriter();
        schedulePolicyWriter = new SchedulePolicyWriter();
        fileDescriptorWriter = new FileDescriptorWriter();
        transactionCommandWriter = new TransactionCommandWriter();
    }

    /**
     * This method creates an empty store file.
     *
     * @exception  IOException
     */
    @Override
    protected void createEmptyFile() throws IOException {
        // Writes a transactions section with no entries, giving later loads a valid but empty
        // store.
        writeTransactions(new ArrayList());
    }

    /**
     * This method finds a single transaction matching the ID or name 
     * in the transaction store.
     * 
     * @param id    the transaction ID
     * @param name  the transaction name
     * @return  the transaction
     * @exception ServerException
     */
	@Override
	public KeyReference findEntry(String id, String name) throws ServerException {
        // Returns only the first match, or null when there is no match or no list.
        transactionIndex.load(id, name);
        List transactions = transactionIndex.getIndex();
        if (transactions != null && transactions.size() >= 1) {
            return (KeyReference)transactions.get(0);
        }
		return null;
	}

    /**
     * This method returns a list of all transactions in the transaction store.
     *
	 * @return the list of transactions
     * @exception ServerException
	 */
    @Override
    public List listEntries() throws ServerException {
        transactionIndex.load(file, "Transactions");
        return transactionIndex.getIndex();
    }
    
    /**
     * This method writes one transaction entry to the transaction store.
     * 
     * @param transaction  the transaction
     * @param writer  the XML output stream
     * @param currentDepth  the XML output stream tab depth
     */
    @Override
    public void writeEntry(CertificateInfo transaction, PrintWriter writer, int currentDepth) {
        // Takes over the caller's stream and depth; the caller keeps ownership and closes the
        // stream.
        this.writer = writer;
        this.depth = currentDepth;
        writeTransaction((KeyReference)transaction);
    }
    
    /**
     * This method returns the index of the transaction store file.
     *
     * @return  the transaction store index
     */
    public TransactionReader getTransactionIndex() {
        return transactionIndex;
    }

    /**
     * This method writes database values to an XML file.
     *
     * @param  value        the object with the data
     * @param  name         the XML element name
     * @param  writer       the XML output stream
     * @param  currentDepth the XML output stream tab depth
     */
    public void writeSection(Object value, String name, PrintWriter writer, int currentDepth) {
        // Any non-null Collection is accepted and written in its iteration order. An empty one
        // still produces the section element.
        Collection transactions = (Collection)value;
        this.writer = writer;
        this.depth = currentDepth;
        startElement(name);
        for (Iterator i=transactions.iterator(); i.hasNext(); ) {
            KeyReference transaction = (KeyReference)i.next();
            // Each transaction sits one level deeper than the section element.
            depth++;
            writeTransaction(transaction);
            depth--;
        }
        endElement(name);
    }

    /**
     * This method writes the transactions database values to an XML file.
     * @param   transactions  the transactions
     * @exception  IOException
     */
    public void writeTransactions(Collection transactions) throws IOException {
        // Initialize this transaction XML file.
        beginFile("Transactions");

        PrintWriter writer = null;
        try {
            // FileWriter truncates the existing store file before the section is written.
            writer = new PrintWriter(new FileWriter(file));
            writeSection(transactions, "transactions", writer, 0);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * This method joins the strings in a list together separated
     * by a delimiter (";").
     *
     * @param  strings  the list of strings
     * @return  delimiter-separated string
     */
    private String joinFileList(List strings) {
        // Example: ["a.txt", "b.txt"] gives "a.txt;b.txt". A single item has no separator, and an
        // empty list gives an empty string. A name that itself contains ";" cannot be told apart
        // from two names afterwards.
        StringBuffer output = new StringBuffer();
        for (Iterator i = strings.iterator(); i.hasNext(); ) {
            String string = (String)i.next();
            if (output.length() > 0) {
                output.append(";");
            }
            output.append(string);
        }
        return output.toString();
    }

    /**
     * This method writes one transaction entry to an XML file.
     * 
     * @param transaction  the transaction
     */
    private void writeTransaction(KeyReference transaction) {
        startElement("transaction");
        depth++;
        writeElement("timestamp", Long.toString(transaction.getTimestamp()));
        writeElement("lastUser", transaction.getLastUser());
        writeElement("type", transaction.getType().toString());
        writeElement("id", transaction.getId());
        writeElement("description", transaction.getDescription());
        writeElement("enabled", Boolean.toString(transaction.isEnabled()));
        // Zero or more fileDescriptor elements sit directly inside the transaction, one per filter
        // and in list order. The list must be non-null.
        List fileDescriptors = transaction.getFileDescriptors();
        for (Iterator i=fileDescriptors.iterator(); i.hasNext(); ) {
            FileFilter fileFilter = (FileFilter)i.next();
            fileDescriptorWriter.writeSection(fileFilter, "fileDescriptor", writer, depth);
        }
        writeElement("sourceDateFormat", transaction.getSourceDateFormat());
        // Only the type of each range is stored, not the range object itself.
        writeElement("sourceDateRange", transaction.getSourceDateRange().getType());
        writeElement("sourceTimeRange", transaction.getSourceTimeRange().getType());
        writeElement("failIfFilesNotFound", Boolean.toString(transaction.isFailIfFilesNotFound()));
        writeElement("destinationDateFormat", transaction.getDestinationDateFormat());
        writeElement("destinationDateType", transaction.getDestinationDateType().getType());
        writeElement("removeSourceDate", Boolean.toString(transaction.isRemoveSourceDate()));
        writeElement("removeSourceSequence", Boolean.toString(transaction.isRemoveSourceSequence()));
        writeElement("overwrite", Boolean.toString(transaction.isOverwrite()));
        writeElement("attemptSourceDelete", Boolean.toString(transaction.isAttemptSourceDelete()));
        writeElement("allowZeroLength", Boolean.toString(transaction.isAllowZeroLength()));
        writeElement("sourcePartnerID", transaction.getSourcePartnerId());
        writeElement("destinationPartnerID", transaction.getDestinationPartnerId());
        writeElement("encryptDecrypt", Boolean.toString(transaction.isEncryptDecrypt()));
        writeElement("aekNames", joinFileList(transaction.getAekNames()));
        writeElement("warnAek", Boolean.toString(transaction.isWarnAek()));
        writeElement("signAuthenticate", Boolean.toString(transaction.isSignAuthenticate()));
        writeElement("asciiArmoring", Boolean.toString(transaction.isAsciiArmoring()));
        writeElement("canonicalText", Boolean.toString(transaction.isCanonicalText()));
        writeElement("compression", Boolean.toString(transaction.isCompression()));
        writeElement("sourceFTPMode", transaction.getSourceFtpMode().toString());
        writeElement("destinationFTPMode", transaction.getDestinationFtpMode().toString());
        // Nested sections get the current depth, so they sit at the same level as the surrounding
        // fields.
        schedulePolicyWriter.writeSection(transaction.getSchedule(), "schedule", writer, depth);
        emailNotificationWriter.writeSection(transaction.getEmailNotifications(), "emailNotifications", writer, depth);
        writeElement("compression", Boolean.toString(transaction.isCompression()));
        archiveWriter.writeSection(transaction.getArchive(), "archive", writer, depth);
        writeElement("troubleShooting", Boolean.toString(transaction.isTroubleShooting()));
        // Both commands use the element name transactionCommand, so only their order tells command
        // 1 from command 2.
        transactionCommandWriter.writeSection(transaction.getTransactionCommand1(), "transactionCommand", writer, depth);
        transactionCommandWriter.writeSection(transaction.getTransactionCommand2(), "transactionCommand", writer, depth);
        writeElement("thirdPartyEncryption", Boolean.toString(transaction.isThirdPartyEncryption()));
        writeElement("encProdType", transaction.getEncProdType().getName());
        writeElement("encProdLoc", transaction.getEncProdLoc());
        writeElement("configFile", transaction.getConfigFile());
        writeElement("tpSigKeyID", transaction.getTpSigKeyId());
        writeElement("decryptType", transaction.getDecryptType().toString());
        writeElement("encryptType", transaction.getEncryptType().toString());
        writeElement("tpEncKeyID", transaction.getTpEncKeyId());
        writeElement("defEncKey", Boolean.toString(transaction.isDefEncKey()));
        writeElement("defSigKey", Boolean.toString(transaction.isDefSigKey()));
        writeElement("discardPaths", Boolean.toString(transaction.isDiscardPaths()));
        writeElement("targetOsType", transaction.getTargetOsType().toString());
        writeElement("updatedToV35", Boolean.toString(transaction.isUpdatedToV35()));
        // Each passphrase has its own try block, so one encryption failure is logged without
        // losing the others. An empty passphrase writes no element at all.
        try {
            if (transaction.getPassphrase().length > 0) {
                writeElement("passphrase", Codec.encrypt(new String(transaction.getPassphrase())));
            }
        } catch (ServerException sex) {
            Logger.error("Error encrypting transaction passphrase", sex);
        }
        try {
            if (transaction.getConventionalPassphrase().length > 0) {
                writeElement("coventionalPassphrase", Codec.encrypt(new String(transaction.getConventionalPassphrase())));
            }
        } catch (ServerException sex) {
            Logger.error("Error encrypting conventional passphrase", sex);
        }
        try {
            if (transaction.getArchivePassphrase().length > 0) {
                writeElement("archivePassphrase", Codec.encrypt(new String(transaction.getArchivePassphrase())));
            }
        } catch (ServerException sex) {
            Logger.error("Error encrypting archive passphrase", sex);
        }
        // Depth is restored before the end tag, so it lines up with the start tag.
        depth--;
        endElement("transaction");
    }

}
