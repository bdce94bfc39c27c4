// Stands in for the jscape class com.jscape.inet.sftp.Sftp and hands the work to Apache MINA
// SSHD (SshClient session, SftpClient). The remote current directory is kept on this side.
package com.jscape.inet.sftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;

import com.jscape.inet.ssh.util.SshParameters;
import com.jscape.util.Logger;

public class Sftp {
    private static final int ASCII = 1;
    private static final int BINARY = 2;

    private final SshParameters params;
    private final List<SftpListener> listeners = new CopyOnWriteArrayList<>();
    private int mode = BINARY;
    private int timeout;
    private File localDir;
    private boolean debug;
    private Logger.Level debugLevel = Logger.Level.FINE;
    private PrintStream debugStream;
    private SshClient ssh;
    private ClientSession session;
    private SftpClient client;
    private String dir;

    public Sftp(SshParameters params) {
        this.params = params;
    }

    public void connect() throws SftpException {
        String host = params.getHost();
        int port = params.getPort() > 0 ? params.getPort() : 22;
        debug("connecting to " + host + ":" + port + " as " + params.getUser());
        SshClient c = SshClient.setUpDefaultClient();
        // No host key store is configured for transfers, so every server key is accepted.
        c.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
        // Only the identity given in the parameters is offered, never keys of the local user.
        c.setKeyIdentityProvider(KeyIdentityProvider.EMPTY_KEYS_PROVIDER);
        c.start();
        ssh = c;
        try {
            ClientSession s = timeout > 0
                    ? c.connect(params.getUser(), host, port).verify(timeout).getSession()
                    : c.connect(params.getUser(), host, port).verify().getSession();
            session = s;
            PrivateKey key = params.getPrivateKey();
            if (key != null) {
                // Public-key login needs the public half too; MINA SSHD derives it for RSA and DSA.
                PublicKey publicKey = KeyUtils.recoverPublicKey(key);
                if (publicKey == null) {
                    throw new GeneralSecurityException("Cannot derive the public key of a " + key.getAlgorithm() + " private key");
                }
                s.addPublicKeyIdentity(new KeyPair(publicKey, key));
            } else {
                s.addPasswordIdentity(params.getPassword());
            }
            if (timeout > 0) {
                s.auth().verify(timeout);
            } else {
                s.auth().verify();
            }
            debug("authenticated, server " + s.getServerVersion());
            client = SftpClientFactory.instance().createSftpClient(s);
            dir = client.canonicalPath(".");
            debug("SFTP version " + client.getVersion() + ", home directory " + dir);
        } catch (IOException | GeneralSecurityException e) {
            close();
            throw new SftpException("Cannot connect to " + host + ":" + port + ": " + e.getMessage(), e);
        }
    }

    public void disconnect() throws SftpException {
        debug("disconnecting");
        close();
    }

    private void close() {
        try {
            if (client != null) {
                client.close();
            }
            if (session != null) {
                session.close();
            }
        } catch (IOException e) {
            debug("close failed: " + e.getMessage());
        } finally {
            if (ssh != null) {
                ssh.stop();
            }
            client = null;
            session = null;
            ssh = null;
        }
    }

    /** Connect and login timeout in milliseconds; 0 means none. */
    public void setTimeout(int millis) {
        timeout = millis;
    }

    /** The directory that relative local files of upload() are taken from. */
    public void setLocalDir(File dir) {
        localDir = dir;
    }

    public void addSftpListener(SftpListener listener) {
        listeners.add(listener);
    }

    public void setDebug(boolean value) {
        debug = value;
    }

    public void setDebugLevel(Logger.Level level) {
        debugLevel = level;
    }

    public void setDebugStream(PrintStream out) {
        debugStream = out;
    }

    /** 1 = ASCII, 2 = binary. SFTP moves bytes unchanged either way; the mode is only remembered. */
    public int getMode() {
        return mode;
    }

    public void setAscii() {
        mode = ASCII;
    }

    public void setBinary() {
        mode = BINARY;
    }

    /** The remote current directory. */
    public String getDir() {
        connected();
        return dir;
    }

    public void setDir(String newDir) throws SftpException {
        SftpClient c = connected();
        String path = resolve(newDir);
        try {
            if (!c.stat(path).isDirectory()) {
                throw new SftpException("Not a directory: " + path);
            }
            dir = c.canonicalPath(path);
            debug("directory " + dir);
        } catch (IOException e) {
            throw failure("change directory to " + path, e);
        }
    }

    public void setDirUp() throws SftpException {
        setDir("..");
    }

    /** Entries of the remote current directory, as SftpFile; "." and ".." are left out. */
    public Enumeration getDirListing() throws SftpException {
        SftpClient c = connected();
        try {
            List<SftpFile> files = new ArrayList<>();
            for (SftpClient.DirEntry entry : c.readDir(dir)) {
                String name = entry.getFilename();
                if (name.equals(".") || name.equals("..")) {
                    continue;
                }
                String path = resolve(name);
                SftpClient.Attributes attrs = entry.getAttributes();
                boolean exists = true;
                boolean directory = attrs.isDirectory();
                if (attrs.isSymbolicLink()) {
                    try {
                        directory = c.stat(path).isDirectory();
                    } catch (IOException e) {
                        exists = false;
                        directory = false;
                    }
                }
                files.add(new SftpFile(name, path, exists, directory));
            }
            debug("listed " + files.size() + " entries in " + dir);
            return Collections.enumeration(files);
        } catch (IOException e) {
            throw failure("list " + dir, e);
        }
    }

    /** Names (String) in the remote current directory; "." and ".." are left out. */
    public Enumeration getNameListing() throws SftpException {
        SftpClient c = connected();
        try {
            List<String> names = new ArrayList<>();
            for (SftpClient.DirEntry entry : c.readDir(dir)) {
                String name = entry.getFilename();
                if (!name.equals(".") && !name.equals("..")) {
                    names.add(name);
                }
            }
            return Collections.enumeration(names);
        } catch (IOException e) {
            throw failure("list " + dir, e);
        }
    }

    public long getFilesize(String name) throws SftpException {
        SftpClient c = connected();
        String path = resolve(name);
        try {
            return c.stat(path).getSize();
        } catch (IOException e) {
            throw failure("stat " + path, e);
        }
    }

    public Date getFileTimestamp(String name) throws SftpException {
        SftpClient c = connected();
        String path = resolve(name);
        try {
            SftpClient.Attributes attrs = c.stat(path);
            if (attrs.getModifyTime() == null) {
                throw new SftpException("No modification time for " + path);
            }
            return new Date(attrs.getModifyTime().toMillis());
        } catch (IOException e) {
            throw failure("stat " + path, e);
        }
    }

    public void deleteFile(String name) throws SftpException {
        SftpClient c = connected();
        String path = resolve(name);
        try {
            c.remove(path);
            debug("deleted " + path);
        } catch (IOException e) {
            throw failure("delete " + path, e);
        }
    }

    public void renameFile(String oldName, String newName) throws SftpException {
        SftpClient c = connected();
        String from = resolve(oldName);
        String to = resolve(newName);
        try {
            c.rename(from, to);
            debug("renamed " + from + " to " + to);
        } catch (IOException e) {
            throw failure("rename " + from + " to " + to, e);
        }
    }

    /** Writes the whole remote file to out; out is left open. */
    public void download(OutputStream out, String name) throws SftpException {
        SftpClient c = connected();
        String path = resolve(name);
        debug("download " + path);
        try (InputStream in = c.read(path)) {
            copy(in, out, path);
        } catch (IOException e) {
            throw failure("download " + path, e);
        }
    }

    public void upload(File file, String name) throws SftpException {
        SftpClient c = connected();
        File local = file.isAbsolute() || localDir == null ? file : new File(localDir, file.getPath());
        String path = resolve(name);
        debug("upload " + local + " to " + path);
        try (InputStream in = new FileInputStream(local); OutputStream out = c.write(path)) {
            copy(in, out, path);
        } catch (IOException e) {
            throw failure("upload " + local + " to " + path, e);
        }
    }

    private void copy(InputStream in, OutputStream out, String path) throws IOException {
        byte[] buffer = new byte[32768];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            total += n;
            for (SftpListener l : listeners) {
                l.progress(path, total);
            }
        }
        debug(total + " bytes " + path);
    }

    private SftpClient connected() {
        SftpClient c = client;
        if (c == null || !c.isOpen()) {
            throw new IllegalStateException("Not connected to " + params.getHost());
        }
        return c;
    }

    /** An absolute name is used as is; a relative one is taken from the current directory. */
    private String resolve(String name) {
        if (name.startsWith("/")) {
            return name;
        }
        return dir.endsWith("/") ? dir + name : dir + "/" + name;
    }

    private SftpException failure(String what, IOException e) {
        debug(what + " failed: " + e.getMessage());
        return new SftpException(what + " failed: " + e.getMessage(), e);
    }

    private void debug(String message) {
        PrintStream out = debugStream;
        if (debug && out != null) {
            out.println("[SFTP " + debugLevel + "] " + message);
            out.flush();
        }
    }
}
