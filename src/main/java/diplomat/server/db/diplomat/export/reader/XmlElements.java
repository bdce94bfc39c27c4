package diplomat.server.db.diplomat.export.reader;

import diplomat.common.CertificateInfo;
import diplomat.common.ServerException;
import diplomat.server.Codec;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * The Diplomat XmlElements class holds the DOM helpers the readers share: it
 * parses a file written by an XmlFileWriter and reads the elements, texts
 * and serialized objects the writers write.
 *
 */
public final class XmlElements {

    private XmlElements() {
    }

    /**
     * This method parses an XML file and returns its root element.
     *
     * @param  file   the XML file
     * @param  label  the file label, for messages
     * @return  the root element
     * @exception  ServerException
     */
    public static Element parse(File file, String label) throws ServerException {
        if (file == null) {
            throw new ServerException("No " + label + " file to read");
        }
        if (!file.exists()) {
            throw new ServerException(label + " file not found: " + file.getAbsolutePath());
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.parse(file);
            return document.getDocumentElement();
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new ServerException("Error reading " + label + " file " + file.getAbsolutePath()
                    + ": " + e.getMessage(), e);
        }
    }

    /**
     * This method returns the child elements of an element with the given
     * name, in document order.
     *
     * @param  parent  the element
     * @param  name    the child element name
     * @return  the child elements
     */
    public static List<Element> children(Element parent, String name) {
        List<Element> result = new ArrayList<Element>();
        if (parent == null) {
            return result;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /**
     * This method returns all child elements of an element, in document order.
     *
     * @param  parent  the element
     * @return  the child elements
     */
    public static List<Element> children(Element parent) {
        List<Element> result = new ArrayList<Element>();
        if (parent == null) {
            return result;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                result.add((Element) node);
            }
        }
        return result;
    }

    /**
     * This method returns the first child element with the given name, or
     * null.
     *
     * @param  parent  the element
     * @param  name    the child element name
     * @return  the child element, or null
     */
    public static Element child(Element parent, String name) {
        if (parent == null) {
            return null;
        }
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
                return (Element) node;
            }
        }
        return null;
    }

    /**
     * This method returns the text of the first child element with the given
     * name, or null when there is none (a writer writes no element for a null
     * value).
     *
     * @param  parent  the element
     * @param  name    the child element name
     * @return  the text, or null
     */
    public static String text(Element parent, String name) {
        Element element = child(parent, name);
        return element == null ? null : element.getTextContent();
    }

    /**
     * This method returns the text of a child element, or the default when
     * the element is absent.
     */
    public static String text(Element parent, String name, String dflt) {
        String value = text(parent, name);
        return value == null ? dflt : value;
    }

    /**
     * This method returns a child element's boolean value, or the default when
     * the element is absent.
     */
    public static boolean bool(Element parent, String name, boolean dflt) {
        String value = text(parent, name);
        return value == null ? dflt : Boolean.parseBoolean(value.trim());
    }

    /**
     * This method returns a child element's integer value, or the default
     * when the element is absent or not a number.
     */
    public static int integer(Element parent, String name, int dflt) {
        String value = text(parent, name);
        if (value == null) {
            return dflt;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /**
     * This method returns a child element's long value, or the default when
     * the element is absent or not a number.
     */
    public static long longValue(Element parent, String name, long dflt) {
        String value = text(parent, name);
        if (value == null) {
            return dflt;
        }
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /**
     * This method returns a child element's Base64 data, or null when the
     * element is absent.
     *
     * @exception  ServerException  if the text is not Base64
     */
    public static byte[] binary(Element parent, String name) throws ServerException {
        String value = text(parent, name);
        return value == null ? null : Codec.decode(value);
    }

    /**
     * This method returns a child element's encrypted text (Codec.encrypt)
     * decrypted, as characters; null when the element is absent.
     *
     * @exception  ServerException  if the text cannot be decrypted
     */
    public static char[] passphrase(Element parent, String name) throws ServerException {
        String value = text(parent, name);
        return value == null ? null : Codec.decrypt(value.trim()).toCharArray();
    }

    /**
     * This method returns the object serialized in a child element (as
     * XmlFileWriter.writeObject writes it), or null when the element is absent.
     *
     * @exception  ServerException  if the object cannot be read
     */
    public static Object object(Element parent, String name) throws ServerException {
        byte[] data = binary(parent, name);
        if (data == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
            try {
                return in.readObject();
            } finally {
                in.close();
            }
        } catch (IOException | ClassNotFoundException e) {
            throw new ServerException("Error reading " + name + ": " + e.getMessage(), e);
        }
    }

    /**
     * This method reads a record the writers write as its common fields plus
     * the record itself serialized: the serialized record, or null when the
     * element holds none.
     *
     * @param  entry        the entry element
     * @param  dataElement  the name of the element holding the serialized record
     * @return  the record, or null
     * @exception  ServerException
     */
    public static CertificateInfo record(Element entry, String dataElement) throws ServerException {
        Object value = object(entry, dataElement);
        if (value == null) {
            return null;
        }
        if (!(value instanceof CertificateInfo)) {
            throw new ServerException("Unexpected " + value.getClass().getName() + " in " + dataElement);
        }
        return (CertificateInfo) value;
    }

    /**
     * This method tells whether a record matches an ID or name; a null ID and
     * name match every record.
     *
     * @param  id      the ID, or null
     * @param  name    the name, or null
     * @param  recId   the record's ID
     * @param  recName the record's name
     * @return  true when it matches
     */
    public static boolean matches(String id, String name, String recId, String recName) {
        if (id == null && name == null) {
            return true;
        }
        return (id != null && id.equals(recId)) || (name != null && name.equals(recName));
    }
}
