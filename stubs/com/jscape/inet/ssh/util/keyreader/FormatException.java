// Stands in for the jscape class com.jscape.inet.ssh.util.keyreader.FormatException: the key
// text could not be read as an SSH key by Apache MINA SSHD's key parsers (or the passphrase is wrong).
package com.jscape.inet.ssh.util.keyreader;

public class FormatException extends Exception {

    public FormatException(String message) {
        super(message);
    }

    public FormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
