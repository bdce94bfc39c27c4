package diplomat.common;

import lombok.Getter;

/** The host and login of a mail server (IMAP or SMTP). */
public class MailServerSettings implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    @Getter
    private String host = "";
    @Getter
    private String user = "";
    @Getter
    private char[] password = new char[0];
    /** The server's port; 0 or less for the protocol's default. */
    @Getter
    private int port;
}
