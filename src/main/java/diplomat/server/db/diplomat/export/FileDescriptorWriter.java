package diplomat.server.db.diplomat.export;

import diplomat.common.FileFilter;
import diplomat.server.db.diplomat.export.reader.FileDescriptorReader;
import diplomat.server.db.xml.XmlFileWriter;

import java.io.PrintWriter;

/**
 * The Diplomat FileDescriptorWriter class is used to write a file descriptor
 * to an XML file.
 *
 */
public class FileDescriptorWriter extends XmlFileWriter {
    private FileDescriptorReader fileDescriptorReader;

    /**
     * Default constructor.
     *
     */
    public FileDescriptorWriter() {
        // Handed out by getIndex; writeSection does not use it.
        fileDescriptorReader = new FileDescriptorReader();
    }

    /**
     * This method returns the index of the file descriptor reader.
     *
     * @return  the file descriptor reader index
     */
    public FileDescriptorReader getIndex() {
        return fileDescriptorReader;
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
        // Called once per filter, so a transaction with several filters gets sibling
        // fileDescriptor elements. value must be a FileFilter. numberFiles is written as a decimal
        // integer, and the flags as "true" or "false".
        FileFilter fileDescriptor = (FileFilter)value;
        this.writer = writer;
        this.depth = currentDepth;
        startElement(name);
        depth++;
        writeElement("sourceFilename", fileDescriptor.getSourceFilename());
        writeElement("destinationFilename", fileDescriptor.getDestinationFilename());
        writeElement("required", Boolean.toString(fileDescriptor.isRequired()));
        writeElement("numberFiles", Integer.toString(fileDescriptor.getNumberFiles()));
        writeElement("ignoreFileHandling", Boolean.toString(fileDescriptor.isIgnoreFileHandling()));
        writeElement("useModifyDate", Boolean.toString(fileDescriptor.isUseModifyDate()));
        depth--;
        endElement(name);
    }

}
