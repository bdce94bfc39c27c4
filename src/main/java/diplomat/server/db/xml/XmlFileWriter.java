package diplomat.server.db.xml;

import diplomat.common.ServerException;
import diplomat.server.Codec;
import diplomat.server.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;

/**
 * The Diplomat XmlFileWriter class is the base class of the classes that
 * write XML files, one element per line, indented by one tab per depth.
 *
 */
public class XmlFileWriter {
    /**
     * The output stream of the element being written; set by the subclass before it writes.
     */
    protected PrintWriter writer;
    /**
     * The tab depth of the next element.
     */
    protected int depth;
    /**
     * The store file, or null for a writer that only writes sections of another file.
     */
    protected File file;

    /**
     * Default constructor, for a writer that writes sections of another file.
     *
     */
    protected XmlFileWriter() {
    }

    /**
     * Constructor.
     *
     * @param file  the XML file
     */
    public XmlFileWriter(File file) {
        this.file = file;
    }

    /**
     * Constructor. An absent store file is created empty.
     *
     * @param configDir  the directory of the store file
     * @param filename   the filename
     * @param label      the store label
     * @exception  ServerException
     */
    public XmlFileWriter(File configDir, String filename, String label) throws ServerException {
        openFile(configDir, filename, label);
    }

    /**
     * This method sets the store file, creating it empty when it is absent.
     *
     * @param configDir  the directory of the store file
     * @param filename   the filename
     * @param label      the store label
     * @exception  ServerException
     */
    protected void openFile(File configDir, String filename, String label) throws ServerException {
        this.file = new File(configDir, filename);
        if (!file.exists()) {
            try {
                createEmptyFile();
                Logger.info("Created empty " + label + " file " + file.getAbsolutePath());
            } catch (IOException e) {
                throw new ServerException("Error creating " + label + " file " + file.getAbsolutePath(), e);
            }
        }
    }

    /**
     * This method creates an empty store file. Stores that own a file
     * write their empty section here; this default writes nothing.
     *
     * @exception  IOException
     */
    protected void createEmptyFile() throws IOException {
    }

    /**
     * This method prepares the store file to be written: its directory
     * is created and the depth starts at the top level.
     *
     * @param label  the store label
     */
    protected void beginFile(String label) {
        depth = 0;
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            Logger.error("Cannot create the directory of the " + label + " file " + file.getAbsolutePath());
        }
        Logger.debug("Writing " + label + " file " + file.getAbsolutePath());
    }

    /**
     * This method writes the start tag of an element on its own line.
     *
     * @param name  the element name
     */
    protected void startElement(String name) {
        indent();
        writer.println("<" + name + ">");
    }

    /**
     * This method writes the end tag of an element on its own line.
     *
     * @param name  the element name
     */
    protected void endElement(String name) {
        indent();
        writer.println("</" + name + ">");
    }

    /**
     * This method writes an element with a text value on one line. A null
     * value writes no element, so a reader finds the element absent.
     *
     * @param name   the element name
     * @param value  the element text
     */
    protected void writeElement(String name, String value) {
        if (value == null) {
            return;
        }
        indent();
        writer.println("<" + name + ">" + escape(value) + "</" + name + ">");
    }

    /**
     * This method writes binary data as one element of Base64 text. Null
     * data writes no element.
     *
     * @param name  the element name
     * @param data  the binary data
     */
    protected void writeBinary(String name, byte[] data) {
        if (data == null) {
            return;
        }
        writeElement(name, Codec.encode(data));
    }

    /**
     * This method writes an object as one element holding its Java
     * serialization in Base64 text. A null object writes no element; an
     * object that cannot be serialized is logged and left out.
     *
     * @param name   the element name
     * @param value  the object
     */
    protected void writeObject(String name, Object value) {
        if (value == null) {
            return;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(value);
            out.close();
            writeBinary(name, bytes.toByteArray());
        } catch (IOException e) {
            Logger.error("Error writing " + name + " of class " + value.getClass().getName(), e);
        }
    }

    /**
     * This method writes the indentation of the current depth.
     */
    private void indent() {
        for (int i = 0; i < depth; i++) {
            writer.print('\t');
        }
    }

    /**
     * This method escapes the XML markup characters of a text. Characters
     * outside ASCII are written as character references, so the file reads
     * back the same whatever the platform's default encoding.
     *
     * @param value  the text
     * @return  the escaped text
     */
    protected static String escape(String value) {
        StringBuilder out = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else if (c == '"') {
                out.append("&quot;");
            } else if (c == '\r' || c > 126) {
                if (Character.isHighSurrogate(c) && i + 1 < value.length()) {
                    out.append("&#").append(value.codePointAt(i)).append(';');
                    i++;
                } else {
                    out.append("&#").append((int) c).append(';');
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

}
