package diplomat.server.db.diplomat.export;

import diplomat.common.CertificateInfo;
import diplomat.common.Partner;
import diplomat.common.ServerException;
import diplomat.server.db.diplomat.export.reader.PartnerReader;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * The Diplomat PartnerStore class is used to read and write a partner
 * list to an XML file.
 *
 */
public class PartnerStore extends XmlFileStore {
    /**
     * Each nested writer keeps its own depth; writePartner passes in the current stream and depth
     * for each section.
     */
    private PartnerReader partnerIndex;
    private KeySetWriter keySetWriter;
    private TransportWriter transportWriter;

    /**
     * Default constructor.
     *
     */
    public PartnerStore() {
        partnerIndex = new PartnerReader();
        keySetWriter = new KeySetWriter();
        transportWriter = new TransportWriter();
    }
    
    /**
     * Constructor.
     *
     * @param  configDir  the directory of the store file
     * @exception  ServerException
     */
    public PartnerStore(File configDir) throws ServerException {
        super(configDir, "partners.xml", "Partners");
        partnerIndex = new PartnerReader();
        keySetWriter = new KeySetWriter();
        transportWriter = new TransportWriter();
    }

    /**
     * This method creates an empty store file.
     *
     * @exception  IOException
     */
    @Override
    protected void createEmptyFile() throws IOException {
        // Writes a partners section with no entries, giving later loads a valid but empty store.
        writePartners(new ArrayList());
    }

    /**
     * This method finds a single partner matching the ID or name 
     * in the partner store.
     * 
     * @param id    the partner ID
     * @param name  the partner name
     * @return  the partner
     * @exception ServerException
     */
	@Override
	public Partner findEntry(String id, String name) throws ServerException {
        // Returns only the first match, or null when there is no match or no list.
        partnerIndex.load(id, name);
        List partners = partnerIndex.getIndex();
        if (partners != null && partners.size() >= 1) {
            return (Partner)partners.get(0);
        }
		return null;
	}

    /**
     * This method returns a list of all partners in the partner store.
     *
	 * @return the list of partners
     * @exception ServerException
	 */
    @Override
    public List listEntries() throws ServerException {
        partnerIndex.load(file, "Partners");
        return partnerIndex.getIndex();
    }
    
    /**
     * This method writes one partner entry store.
     * 
     * @param partner  the partner
     * @param writer   the XML output stream
     * @param currentDepth  the XML output stream tab depth
     */
    @Override
    public void writeEntry(CertificateInfo partner, PrintWriter writer, int currentDepth) {
        // Takes over the caller's stream and depth; the caller keeps ownership and closes the
        // stream.
        this.writer = writer;
        this.depth = currentDepth;
        writePartner((Partner)partner);
    }
    
    /**
     * This method returns the index of the partner store file.
     *
     * @return  the partner store index
     */
    public PartnerReader getPartnerIndex() {
        return partnerIndex;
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
        Collection partners = (Collection)value;
        this.writer = writer;
        this.depth = currentDepth;
        startElement(name);
        for (Iterator i=partners.iterator(); i.hasNext(); ) {
            Partner partner = (Partner)i.next();
            depth++;
            writePartner(partner);
            depth--;
        }
        endElement(name);
    }

    /**
     * This method writes the partners database values to an XML file.
     * @param   partners  the partners
     * @exception  IOException
     */
    public void writePartners(Collection partners) throws IOException {
        // Initialize this partner XML file.
        beginFile("Partners");

        PrintWriter writer = null;
        try {
            // FileWriter truncates the existing store file before the section is written.
            writer = new PrintWriter(new FileWriter(file));
            writeSection(partners, "partners", writer, 0);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * This method writes one partner entry to an XML file.
     * 
     * @param partner  the partner
     */
    private void writePartner(Partner partner) {
        startElement("partner");
        depth++;
        writeElement("timestamp", Long.toString(partner.getTimestamp()));
        writeElement("lastUser", partner.getLastUser());
        writeElement("id", partner.getId());
        writeElement("description", partner.getDescription());
        writeElement("type", partner.getType().toString());
        // transport and keySet are nested inside partner at the current depth by their own
        // writers, between type and promptToSave.
        transportWriter.writeSection(partner.getTransport(), "transport", writer, depth);
        keySetWriter.writeSection(partner.getKeySet(), "keySet", writer, depth);
        writeElement("promptToSave", Boolean.toString(partner.isPromptToSave()));
        writeElement("embedded", Boolean.toString(partner.isEmbedded()));
        depth--;
        endElement("partner");
    }

}
