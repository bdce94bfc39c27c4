// Stands in for the jscape class com.jscape.util.Logger. Only the nested Level type is used,
// to pick the detail of the SFTP debug output written by the Sftp stand-in (MINA SSHD).
package com.jscape.util;

public class Logger {

    /** Detail level of debug output. */
    public enum Level {
        FINE
    }
}
