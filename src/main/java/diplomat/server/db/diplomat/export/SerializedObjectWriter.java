package diplomat.server.db.diplomat.export;

import diplomat.server.db.xml.XmlFileWriter;

import java.io.PrintWriter;

/**
 * The Diplomat SerializedObjectWriter class is used to write a settings object
 * whole to an XML file: its class, then the object itself, serialized.
 *
 */
public abstract class SerializedObjectWriter extends XmlFileWriter {
    private final String classElement;
    private final String dataElement;

    /**
     * Constructor.
     *
     * @param  classElement  the name of the element holding the class name
     * @param  dataElement   the name of the element holding the serialized object
     */
    protected SerializedObjectWriter(String classElement, String dataElement) {
        this.classElement = classElement;
        this.dataElement = dataElement;
    }

    /**
     * This method writes database values to an XML file. A null value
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
            writeElement(classElement, value.getClass().getName());
            writeObject(dataElement, value);
            depth--;
        }
        endElement(name);
    }
}
