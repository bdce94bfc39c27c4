package diplomat.server.db.diplomat.export;

import diplomat.server.db.xml.XmlFileWriter;

import java.io.PrintWriter;

/**
 * The Diplomat EmailNotificationWriter class is used to write a transaction's e-mail notification settings
 * to an XML file.
 *
 */
public class EmailNotificationWriter extends XmlFileWriter {
    /**
     * Default constructor.
     *
     */
    public EmailNotificationWriter() {
    }

    /**
     * This method writes database values to an XML file: the class of the
     * settings, then the settings themselves, serialized. A null value
     * writes an empty element.
     *
     * @param  value        the object with the data
     * @param  name         the XML element name
     * @param  writer       the XML output stream
     * @param  currentDepth the XML output stream tab depth
     */
    public void writeSection(Object value, String name, PrintWriter writer, int currentDepth) {
        this.writer = writer;
        this.depth = currentDepth;
        startElement(name);
        if (value != null) {
            depth++;
            writeElement("notificationClass", value.getClass().getName());
            writeObject("notificationData", value);
            depth--;
        }
        endElement(name);
    }

}
