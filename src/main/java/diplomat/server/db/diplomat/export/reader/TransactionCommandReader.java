package diplomat.server.db.diplomat.export.reader;

import diplomat.common.TransactionCommand;

import org.w3c.dom.Element;

/**
 * The Diplomat TransactionCommandReader class reads a transaction command section of an XML file, as TransactionCommandWriter writes it.
 *
 */
public class TransactionCommandReader {
    /**
     * Default constructor.
     *
     */
    public TransactionCommandReader() {
    }

    /**
     * This method reads one transactionCommand section.
     *
     * @param  section      the transactionCommand element, or null
     * @param  defaultType  the command type ("PRE" or "POST") when the section names none
     * @return  the command, or null when there is no section
     */
    public TransactionCommand readSection(Element section, String defaultType) {
        if (section == null) {
            return null;
        }
        TransactionCommand command = new TransactionCommand(
                XmlElements.text(section, "transactionCommandType", defaultType));
        command.setCommandText(XmlElements.text(section, "commandText", ""));
        command.setContinueOnFailure(XmlElements.bool(section, "continueOnFailure", false));
        command.setCommandTimeout(XmlElements.integer(section, "commandTimeout", 0));
        return command;
    }

}
