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
 * The Diplomat UserStore class is used to read and write a user
 * list to an XML file.
 *
 */
public class UserStore extends XmlFileStore {
    /**
     * Default constructor.
     *
     */
    public UserStore() {
    }

    /**
     * Constructor.
     *
     * @param  configDir  the directory of the store file
     * @exception  ServerException
     */
    public UserStore(File configDir) throws ServerException {
        super(configDir, "users.xml", "Users");
    }

    /**
     * This method creates an empty store file.
     *
     * @exception  IOException
     */
    @Override
    protected void createEmptyFile() throws IOException {
        writeUsers(new ArrayList());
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
        RecordReader reader = new RecordReader("user", "userData");
        reader.load(file, "Users");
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
        RecordReader reader = new RecordReader("user", "userData");
        reader.load(file, "Users");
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
        writeUser(entry);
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
            writeUser((CertificateInfo)i.next());
            depth--;
        }
        endElement(name);
    }

    /**
     * This method writes the entries to the store file.
     * @param   entries  the entries
     * @exception  IOException
     */
    public void writeUsers(Collection entries) throws IOException {
        beginFile("Users");

        PrintWriter writer = null;
        try {
            writer = new PrintWriter(new FileWriter(file));
            writeSection(entries, "users", writer, 0);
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
    private void writeUser(CertificateInfo entry) {
        startElement("user");
        depth++;
        writeElement("timestamp", Long.toString(entry.getTimestamp()));
        writeElement("lastUser", entry.getLastUser());
        writeElement("id", entry.getId());
        writeObject("userData", entry);
        depth--;
        endElement("user");
    }

}
