package diplomat.server.db.diplomat.export;

import diplomat.common.CertificateInfo;
import diplomat.common.ServerException;
import diplomat.server.db.diplomat.export.reader.RecordReader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The Diplomat SerializedRecordStore class is used to read and write records
 * whole: the fields every record has (timestamp, lastUser, id), then the
 * record itself, serialized. A list store wraps each record in an entry
 * element of its section; a single-record store (no entry element) writes its
 * one record, or none, as the section itself.
 *
 */
public abstract class SerializedRecordStore extends XmlFileStore {
    private final String label;
    private final String sectionName;
    private final String entryName;
    private final String dataName;

    /**
     * Constructor of a store that writes sections only.
     *
     * @param label        the store label
     * @param sectionName  the name of the section element in the store file
     * @param entryName    the name of each record's element, or null for a single record
     * @param dataName     the name of the element holding the serialized record
     */
    protected SerializedRecordStore(String label, String sectionName, String entryName, String dataName) {
        this.label = label;
        this.sectionName = sectionName;
        this.entryName = entryName;
        this.dataName = dataName;
    }

    /**
     * Constructor of a store with its file.
     *
     * @param  configDir  the directory of the store file
     * @param  filename   the filename
     * @exception  ServerException
     */
    protected SerializedRecordStore(File configDir, String filename, String label, String sectionName, String entryName, String dataName) throws ServerException {
        this(label, sectionName, entryName, dataName);
        openFile(configDir, filename, label);
    }

    /**
     * This method creates an empty store file.
     *
     * @exception  IOException
     */
    @Override
    protected void createEmptyFile() throws IOException {
        writeFile(entryName == null ? null : new ArrayList());
    }

    /**
     * This method finds a single entry matching the ID or name
     * in the store.
     *
     * @param id    the entry ID
     * @param name  the entry name
     * @return  the entry
     * @exception ServerException
     */
    @Override
    public CertificateInfo findEntry(String id, String name) throws ServerException {
        RecordReader reader = new RecordReader(entryName, dataName);
        reader.load(file, label);
        reader.load(id, name);
        List entries = reader.getIndex();
        return entries.isEmpty() ? null : (CertificateInfo)entries.get(0);
    }

    /**
     * This method returns a list of all entries in the store.
     *
     * @return the list of entries
     * @exception ServerException
     */
    @Override
    public List listEntries() throws ServerException {
        RecordReader reader = new RecordReader(entryName, dataName);
        reader.load(file, label);
        return reader.getIndex();
    }

    /**
     * This method writes one entry to the store.
     *
     * @param entry         the entry
     * @param writer        the XML output stream
     * @param currentDepth  the XML output stream tab depth
     */
    @Override
    public void writeEntry(CertificateInfo entry, PrintWriter writer, int currentDepth) {
        if (entryName == null) {
            writeSection(entry, sectionName, writer, currentDepth);
        } else {
            this.writer = writer;
            this.depth = currentDepth;
            writeRecord(entry);
        }
    }

    /**
     * This method writes database values to an XML file: a collection of
     * records for a list store, one record or null for a single-record store.
     * An empty section is still written.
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
        depth++;
        if (entryName == null) {
            if (value != null) {
                writeFields((CertificateInfo)value);
            }
        } else {
            for (Iterator i = ((Collection)value).iterator(); i.hasNext(); ) {
                writeRecord((CertificateInfo)i.next());
            }
        }
        depth--;
        endElement(name);
    }

    /**
     * This method writes the store file.
     * @param   value  the records, as writeSection takes them
     * @exception  IOException
     */
    public void writeFile(Object value) throws IOException {
        beginFile(label);

        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(file));
            writeSection(value, sectionName, writer, 0);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    private void writeRecord(CertificateInfo entry) {
        startElement(entryName);
        depth++;
        writeFields(entry);
        depth--;
        endElement(entryName);
    }

    private void writeFields(CertificateInfo record) {
        writeElement("timestamp", Long.toString(record.getTimestamp()));
        writeElement("lastUser", record.getLastUser());
        writeElement("id", record.getId());
        writeObject(dataName, record);
    }
}
