// Stands in for the jscape class com.jscape.inet.ssh.util.SshParameters: the host, account and
// credentials the Sftp stand-in uses to open an Apache MINA SSHD session.
package com.jscape.inet.ssh.util;

import java.security.PrivateKey;

public class SshParameters {
    private final String host;
    private final int port;
    private final String user;
    private final String password;
    private final PrivateKey privateKey;

    /** Password login. A port of 0 or less means 22. */
    public SshParameters(String host, int port, String user, String password) {
        this(host, port, user, password, null);
    }

    /**
     * Public-key login with a decoded private key. The passphrase is kept but not needed, as the
     * key is already decoded; it may be null.
     */
    public SshParameters(String host, int port, String user, String passphrase, PrivateKey privateKey) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = passphrase;
        this.privateKey = privateKey;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    /** The login password, or with a key the key's passphrase. */
    public String getPassword() {
        return password;
    }

    /** The private key for public-key login, or null for password login. */
    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
