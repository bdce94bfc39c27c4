package diplomat.server.db.diplomat.export.reader;

import diplomat.common.ServerException;

import org.w3c.dom.Element;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The Diplomat EntryListReader class is the base class of the readers of a
 * store file that holds one section of entries (keys, partners, SSH keys,
 * transactions). The section is the root element of the store file, or one
 * section of a database snapshot.
 *
 */
public abstract class EntryListReader {
    /**
     * The entries loaded last.
     */
    private List index = new ArrayList();
    /**
     * The file loaded last, which load(id, name) reads again.
     */
    private File file;
    private String label;

    /**
     * This method loads every entry of the XML file into the index.
     *
     * @param  file   the XML file
     * @param  label  the file label, for messages
     * @exception  ServerException
     */
    public void load(File file, String label) throws ServerException {
        this.file = file;
        this.label = label;
        index = readSection(XmlElements.parse(file, label));
    }

    /**
     * This method loads into the index the entries matching the ID or name,
     * from the file loaded last (read again, so changes to it are seen). With
     * no file loaded yet, it keeps the matching entries of the index.
     *
     * @param  id    the entry ID
     * @param  name  the entry name
     * @exception  ServerException
     */
    public void load(String id, String name) throws ServerException {
        List entries = (file != null) ? readSection(XmlElements.parse(file, label)) : index;
        List found = new ArrayList();
        for (Iterator i = entries.iterator(); i.hasNext(); ) {
            Object entry = i.next();
            if (matches(entry, id, name)) {
                found.add(entry);
            }
        }
        index = found;
    }

    /**
     * This method returns the entries loaded last.
     *
     * @return  the list of entries
     */
    public List getIndex() {
        return index;
    }

    /**
     * This method reads the entries of a section element, as the store's
     * writeSection writes them.
     *
     * @param  section  the section element, or null for none
     * @return  the entries, in file order
     * @exception  ServerException
     */
    public List readSection(Element section) throws ServerException {
        List entries = new ArrayList();
        if (section == null) {
            return entries;
        }
        for (Element element : XmlElements.children(section)) {
            Object entry = readEntry(element);
            if (entry != null) {
                entries.add(entry);
            }
        }
        return entries;
    }

    /**
     * This method reads one entry element; an element that is not an entry
     * of this store returns null.
     *
     * @param  element  the entry element
     * @return  the entry, or null
     * @exception  ServerException
     */
    public abstract Object readEntry(Element element) throws ServerException;

    /**
     * This method tells whether an entry matches the ID or name.
     *
     * @param  entry  the entry
     * @param  id     the ID, or null
     * @param  name   the name, or null
     * @return  true when it matches
     */
    protected abstract boolean matches(Object entry, String id, String name);
}
