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
 * The Diplomat SshCertStore class is used to read and write an SSL certificate
 * list to an XML file.
 *
 */
public class SshCertStore extends XmlFileStore {
    /**
     * Default constructor.
     *
     */
    public SshCertStore() {
    }

    /**
     * Constructor.
     *
     * @param  configDir  the directory of the store file
     * @exception  ServerException
     */
    public SshCertStore(File configDir) throws ServerException {
        super(configDir, "sshCerts.xml", "SSL certificates");
    }

    /**
     * This method creates an empty store file.
     *
     * @exception  IOException
     */
    @Override
    protected void createEmptyFile() throws IOException {
        writeSshCerts(new ArrayList());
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
        RecordReader reader = new RecordReader("sshCert", "certificateData");
        reader.load(file, "SSL certificates");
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
        RecordReader reader = new RecordReader("sshCert", "certificateData");
        reader.load(file, "SSL certificates");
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
        this.writer = writer;
        this.depth = currentDepth;
        writeSshCert(entry);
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
        // Any non-null Collection is accepted and written in its iteration order. An empty one
        // still produces the section element.
        Collection entries = (Collection)value;
        this.writer = writer;
        this.depth = currentDepth;
        startElement(name);
        for (Iterator i=entries.iterator(); i.hasNext(); ) {
            depth++;
            writeSshCert((CertificateInfo)i.next());
            depth--;
        }
        endElement(name);
    }

    /**
     * This method writes the entries to the store file.
     * @param   entries  the entries
     * @exception  IOException
     */
    public void writeSshCerts(Collection entries) throws IOException {
        beginFile("SSL certificates");

        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(file));
            writeSection(entries, "sshCerts", writer, 0);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * This method writes one entry to an XML file: the fields every
     * record has, then the record itself, serialized.
     *
     * @param entry  the entry
     */
    private void writeSshCert(CertificateInfo entry) {
        startElement("sshCert");
        depth++;
        writeElement("timestamp", Long.toString(entry.getTimestamp()));
        writeElement("lastUser", entry.getLastUser());
        writeElement("id", entry.getId());
        writeObject("certificateData", entry);
        depth--;
        endElement("sshCert");
    }

}
