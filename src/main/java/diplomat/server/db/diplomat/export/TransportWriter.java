package diplomat.server.db.diplomat.export;

import diplomat.server.db.xml.XmlFileWriter;

import java.io.PrintWriter;

/**
 * The Diplomat TransportWriter class is used to write a partner's transport settings
 * to an XML file.
 *
 */
public class TransportWriter extends XmlFileWriter {
    /**
     * Default constructor.
     *
     */
    public TransportWriter() {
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
            writeElement("transportClass", value.getClass().getName());
            writeObject("transportData", value);
            depth--;
        }
        endElement(name);
    }

}
