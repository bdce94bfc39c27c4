package diplomat.server.db.diplomat.export;

import diplomat.common.CertificateInfo;
import diplomat.common.ServerException;
import diplomat.server.db.diplomat.export.reader.RecordReader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

/**
 * The Diplomat JobSuspensionWriter class is used to read and write the job suspension
 * record to an XML file.
 *
 */
public class JobSuspensionWriter extends XmlFileStore {
    /**
     * Default constructor.
     *
     */
    public JobSuspensionWriter() {
    }

    /**
     * Constructor.
     *
     * @param  configDir  the directory of the store file
     * @exception  ServerException
     */
    public JobSuspensionWriter(File configDir) throws ServerException {
        super(configDir, "jobSuspension.xml", "Job suspension");
    }

    /**
     * This method creates an empty store file.
     *
     * @exception  IOException
     */
    @Override
    protected void createEmptyFile() throws IOException {
        // A section with no record: the store then holds no entry.
        writeRecord(null);
    }

    /**
     * This method finds the record if it matches the ID or name.
     *
     * @param id    the record ID
     * @param name  the record name
     * @return  the record
     * @exception ServerException
     */
    @Override
    public CertificateInfo findEntry(String id, String name) throws ServerException {
        RecordReader reader = new RecordReader(null, "jobSuspensionData");
        reader.load(file, "Job suspension");
        reader.load(id, name);
        List entries = reader.getIndex();
        return entries.isEmpty() ? null : (CertificateInfo)entries.get(0);
    }

    /**
     * This method returns a list holding the record, or an empty list.
     *
     * @return the list of entries
     * @exception ServerException
     */
    @Override
    public List listEntries() throws ServerException {
        RecordReader reader = new RecordReader(null, "jobSuspensionData");
        reader.load(file, "Job suspension");
        return reader.getIndex();
    }

    /**
     * This method writes the record to the store.
     *
     * @param entry         the record
     * @param writer        the XML output stream
     * @param currentDepth  the XML output stream tab depth
     */
    @Override
    public void writeEntry(CertificateInfo entry, PrintWriter writer, int currentDepth) {
        writeSection(entry, "jobSuspension", writer, currentDepth);
    }

    /**
     * This method writes database values to an XML file: the fields every
     * record has, then the record itself, serialized. A null value writes
     * an empty section.
     *
     * @param  value        the object with the data
     * @param  name         the XML element name
     * @param  writer       the XML output stream
     * @param  currentDepth the XML output stream tab depth
     */
    public void writeSection(Object value, String name, PrintWriter writer, int currentDepth) {
        CertificateInfo record = (CertificateInfo)value;
        this.writer = writer;
        this.depth = currentDepth;
        startElement(name);
        if (record != null) {
            depth++;
            writeElement("timestamp", Long.toString(record.getTimestamp()));
            writeElement("lastUser", record.getLastUser());
            writeElement("id", record.getId());
            writeObject("jobSuspensionData", record);
            depth--;
        }
        endElement(name);
    }

    /**
     * This method writes the record to the store file.
     * @param   record  the record, or null for none
     * @exception  IOException
     */
    public void writeRecord(CertificateInfo record) throws IOException {
        beginFile("Job suspension");

        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(file));
            writeSection(record, "jobSuspension", writer, 0);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

}
