package diplomat.server.db.diplomat.export.reader;

import diplomat.common.CertificateInfo;
import diplomat.common.ServerException;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

/**
 * The Diplomat RecordReader class reads the records that a store writes as
 * their common fields (timestamp, lastUser, id) plus the record itself
 * serialized: SSL certificates, users, the configuration settings record and
 * the job suspension record.
 *
 */
public class RecordReader extends EntryListReader {
    private final String entryName;
    private final String dataElement;

    /**
     * Constructor.
     *
     * @param  entryName    the name of the entry elements inside the section,
     *                      or null when the section itself holds the one record
     * @param  dataElement  the name of the element holding the serialized record
     */
    public RecordReader(String entryName, String dataElement) {
        this.entryName = entryName;
        this.dataElement = dataElement;
    }

    /**
     * This method reads the records of a section. A single-record section
     * with no record gives an empty list.
     *
     * @param  section  the section element, or null for none
     * @return  the records
     * @exception  ServerException
     */
    @Override
    public List readSection(Element section) throws ServerException {
        if (entryName != null) {
            return super.readSection(section);
        }
        List records = new ArrayList();
        CertificateInfo record = section == null ? null : XmlElements.record(section, dataElement);
        if (record != null) {
            records.add(record);
        }
        return records;
    }

    /**
     * This method reads the single record of a section, or null when it
     * holds none.
     *
     * @param  section  the section element, or null for none
     * @return  the record, or null
     * @exception  ServerException
     */
    public CertificateInfo readRecord(Element section) throws ServerException {
        List records = readSection(section);
        return records.isEmpty() ? null : (CertificateInfo) records.get(0);
    }

    @Override
    public Object readEntry(Element element) throws ServerException {
        if (!element.getTagName().equals(entryName)) {
            return null;
        }
        return XmlElements.record(element, dataElement);
    }

    /**
     * A record matches by its ID, which is also the name it is found by.
     */
    @Override
    protected boolean matches(Object entry, String id, String name) {
        CertificateInfo record = (CertificateInfo) entry;
        return XmlElements.matches(id, name, record.getId(), record.getId());
    }

}
