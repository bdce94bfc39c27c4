package diplomat.server.db.diplomat.export;

import diplomat.common.TransactionCommand;
import diplomat.server.db.diplomat.export.reader.TransactionCommandReader;
import diplomat.server.db.xml.XmlFileWriter;

import java.io.PrintWriter;

/**
 * The Diplomat TransactionCommandWriter class is used to write a transaction
 * command to an XML file.
 *
 */
public class TransactionCommandWriter extends XmlFileWriter {
    private TransactionCommandReader transactionCommandReader;

    /**
     * Default constructor.
     *
     */
    public TransactionCommandWriter() {
        // Handed out by getIndex; writeSection does not use it.
        transactionCommandReader = new TransactionCommandReader();
    }

    /**
     * This method returns the index of the transaction command reader.
     *
     * @return  the transaction command reader index
     */
    public TransactionCommandReader getIndex() {
        return transactionCommandReader;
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
        // TransactionStore calls this twice per transaction with the same element name, so each
        // call must write one complete, self-contained element. value must be a
        // TransactionCommand. The timeout is written as a plain integer with no unit attached.
        TransactionCommand transactionCommand = (TransactionCommand)value;
        this.writer = writer;
        this.depth = currentDepth;
        startElement(name);
        depth++;
        writeElement("transactionCommandType", transactionCommand.getType().toString());
        writeElement("commandText", transactionCommand.getCommandText());
        writeElement("continueOnFailure", Boolean.toString(transactionCommand.isContinueOnFailure()));
        writeElement("commandTimeout", Integer.toString(transactionCommand.getCommandTimeout()));
        depth--;
        endElement(name);
    }

}
