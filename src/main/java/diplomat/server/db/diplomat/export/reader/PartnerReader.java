package diplomat.server.db.diplomat.export.reader;

import diplomat.common.Partner;
import diplomat.common.PartnerType;
import diplomat.common.ServerException;
import diplomat.common.Transport;

import org.w3c.dom.Element;

/**
 * The Diplomat PartnerReader class reads partners from an XML file, as PartnerStore writes them:
 * partner entries inside a partners section, each with its transport and key set.
 *
 */
public class PartnerReader extends EntryListReader {
    private KeySetReader keySetReader;

    /**
     * Default constructor.
     *
     */
    public PartnerReader() {
        keySetReader = new KeySetReader();
    }

    /**
     * This method reads one partner element.
     *
     * @param  element  the entry element
     * @return  the partner, or null for another element
     * @exception  ServerException
     */
    @Override
    public Object readEntry(Element element) throws ServerException {
        if (!"partner".equals(element.getTagName())) {
            return null;
        }
        Partner partner = new Partner();
        partner.setTimestamp(XmlElements.longValue(element, "timestamp", 0L));
        partner.setLastUser(XmlElements.text(element, "lastUser"));
        partner.setId(XmlElements.text(element, "id"));
        partner.setDescription(XmlElements.text(element, "description"));
        String type = XmlElements.text(element, "type");
        PartnerType partnerType = PartnerType.fromString(type);
        if (type != null && partnerType == null) {
            throw new ServerException("Unknown type " + type + " of partner " + partner.getId());
        }
        partner.setType(partnerType);
        partner.setTransport(readTransport(XmlElements.child(element, "transport"), partner.getId()));
        partner.setKeyPair(keySetReader.readSection(XmlElements.child(element, "keySet")));
        partner.setPromptToSave(XmlElements.bool(element, "promptToSave", false));
        partner.setEmbedded(XmlElements.bool(element, "embedded", false));
        return partner;
    }

    /**
     * This method reads a transport section, as TransportWriter writes it:
     * the settings' class, then the settings serialized. An empty section is
     * no transport.
     *
     * @param  section    the transport element, or null
     * @param  partnerId  the partner ID, for messages
     * @return  the transport, or null
     * @exception  ServerException
     */
    private Transport readTransport(Element section, String partnerId) throws ServerException {
        Object value = XmlElements.object(section, "transportData");
        if (value == null) {
            return null;
        }
        if (!(value instanceof Transport)) {
            throw new ServerException("Transport of partner " + partnerId + " is a "
                    + value.getClass().getName() + ", not a transport");
        }
        String transportClass = XmlElements.text(section, "transportClass");
        if (transportClass != null && !transportClass.trim().equals(value.getClass().getName())) {
            throw new ServerException("Transport of partner " + partnerId + " is a "
                    + value.getClass().getName() + ", not the " + transportClass + " written");
        }
        return (Transport) value;
    }

    /**
     * A partner matches by its ID or its name.
     */
    @Override
    protected boolean matches(Object entry, String id, String name) {
        Partner partner = (Partner) entry;
        return XmlElements.matches(id, name, partner.getId(), partner.getName())
                || (name != null && name.equals(partner.getId()));
    }

}
