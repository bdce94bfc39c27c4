package diplomat.server.db.diplomat.export;

import diplomat.common.ArchiveSettings;
import diplomat.server.db.diplomat.export.reader.ArchiveReader;
import diplomat.server.db.xml.XmlFileWriter;

import java.io.PrintWriter;

/**
 * The Diplomat ArchiveWriter class is used to write archive settings
 * to an XML file.
 *
 */
public class ArchiveWriter extends XmlFileWriter {
    /**
     * Handed out by getIndex; writeSection does not use it.
     */
    private ArchiveReader archiveReader;

    /**
     * Default constructor.
     *
     */
    public ArchiveWriter() {
        archiveReader = new ArchiveReader();
    }

    /**
     * This method returns the index of the archive reader.
     *
     * @return  the archive reader index
     */
    public ArchiveReader getIndex() {
        return archiveReader;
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
        // value must be an ArchiveSettings. fileType is written with toString while triggerType
        // uses getName, so the two are stored in different text forms.
        ArchiveSettings archive = (ArchiveSettings)value;
        this.writer = writer;
        this.depth = currentDepth;
        startElement(name);
        depth++;
        writeElement("skip", Boolean.toString(archive.isSkip()));
        writeElement("transactionSubdirectory", Boolean.toString(archive.isTransactionSubdirectory()));
        writeElement("location", archive.getLocation());
        writeElement("zip", Boolean.toString(archive.isZip()));
        writeElement("fileType", archive.getFileType().toString());
        writeElement("triggerType", archive.getTriggerType().getName());
        depth--;
        endElement(name);
    }

}
