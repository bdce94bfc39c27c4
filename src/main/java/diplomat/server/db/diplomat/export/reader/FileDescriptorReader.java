package diplomat.server.db.diplomat.export.reader;

import diplomat.common.FileFilter;

import org.w3c.dom.Element;

/**
 * The Diplomat FileDescriptorReader class reads a file descriptor section of an XML file, as FileDescriptorWriter writes it.
 *
 */
public class FileDescriptorReader {
    /**
     * Default constructor.
     *
     */
    public FileDescriptorReader() {
    }

    /**
     * This method reads one fileDescriptor section.
     *
     * @param  section  the fileDescriptor element
     * @return  the file filter
     */
    public FileFilter readSection(Element section) {
        FileFilter fileFilter = new FileFilter();
        fileFilter.setSourceFilename(XmlElements.text(section, "sourceFilename", ""));
        fileFilter.setDestinationFilename(XmlElements.text(section, "destinationFilename", ""));
        fileFilter.setRequired(XmlElements.bool(section, "required", false));
        fileFilter.setNumberFiles(XmlElements.integer(section, "numberFiles", 0));
        fileFilter.setIgnoreFileHandling(XmlElements.bool(section, "ignoreFileHandling", false));
        fileFilter.setUseModifyDate(XmlElements.bool(section, "useModifyDate", false));
        return fileFilter;
    }

}
