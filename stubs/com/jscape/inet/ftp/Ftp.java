// Stands in for the jscape class com.jscape.inet.ftp.Ftp and hands the work to Apache
// commons-net's FTPClient. Settings made before connect() are kept and applied when connecting.
package com.jscape.inet.ftp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.SocketException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

/**
 * connect() builds one client through createClient() and afterLogin(), which Ftps overrides,
 * attaches relays that pass masked command lines, replies and progress to the listeners, and
 * stores the client before connecting, so getResponseText() can report the reply of a failed
 * connect or login. Each remote operation then goes through connected() and turns a false result
 * or an IOException into an FtpException carrying the last reply text or the exception message.
 * currentFile names the remote file only while download() or upload() runs, so progress events can
 * report it.
 */
public class Ftp {
    private static final int ASCII = 1;
    private static final int BINARY = 2;

    private final String host;
    private final String user;
    private final String password;
    private final int port;
    private final List<FtpListener> listeners = new CopyOnWriteArrayList<>();
    private boolean passive;
    private String portAddress;
    private int dataPortMin;
    private int dataPortMax;
    private int timeout;
    private int mode = BINARY;
    private File localDir;
    private volatile String currentFile;
    private FTPClient client;

    /** A port of 0 or less means the protocol's default port. */
    public Ftp(String host, String user, String password, int port) {
        this.host = host;
        this.user = user;
        this.password = password;
        this.port = port;
    }

    /** Makes the commons-net client for one connection. */
    protected FTPClient createClient() {
        return new FTPClient();
    }

    /** Runs right after a successful login. */
    protected void afterLogin(FTPClient c) throws IOException {
    }

    public void connect() throws FtpException {
        FTPClient c = createClient();
        c.addProtocolCommandListener(new CommandRelay());
        c.setCopyStreamListener(new ProgressRelay());
        if (timeout > 0) {
            c.setConnectTimeout(timeout);
            c.setDefaultTimeout(timeout);
            c.setDataTimeout(Duration.ofMillis(timeout));
        }
        if (dataPortMin > 0 && dataPortMax >= dataPortMin) {
            c.setActivePortRange(dataPortMin, dataPortMax);
        }
        client = c;
        try {
            if (portAddress != null) {
                // Only the address sent in PORT changes; the data socket still binds locally.
                c.setReportActiveExternalIPAddress(portAddress);
            }
            if (port > 0) {
                c.connect(host, port);
            } else {
                c.connect(host);
            }
            if (!FTPReply.isPositiveCompletion(c.getReplyCode())) {
                throw failure("Connection refused by " + host);
            }
            if (!c.login(user, password)) {
                throw failure("Login failed for " + user);
            }
            afterLogin(c);
            if (!c.setFileType(mode == ASCII ? FTP.ASCII_FILE_TYPE : FTP.BINARY_FILE_TYPE)) {
                throw failure("TYPE");
            }
            if (passive) {
                c.enterLocalPassiveMode();
            }
        } catch (FtpException e) {
            closeQuietly(c);
            throw e;
        } catch (IOException e) {
            closeQuietly(c);
            throw new FtpException("Cannot connect to " + host + ": " + e.getMessage(), e);
        }
    }

    public void disconnect() throws FtpException {
        FTPClient c = client;
        if (c == null || !c.isConnected()) {
            return;
        }
        try {
            c.logout();
        } catch (IOException e) {
            // The socket is closed below in any case.
        }
        try {
            c.disconnect();
        } catch (IOException e) {
            throw new FtpException("Disconnect from " + host + " failed: " + e.getMessage(), e);
        }
    }

    /** The address to send in PORT commands (active mode), e.g. a firewall's public address. */
    public void setPortAddress(String address) {
        portAddress = address;
    }

    /** The local ports that active-mode data connections listen on. */
    public void setDataPortRange(int min, int max) {
        dataPortMin = min;
        dataPortMax = max;
    }

    public void setPassive(boolean value) {
        passive = value;
        FTPClient c = client;
        if (c != null && c.isConnected()) {
            if (value) {
                c.enterLocalPassiveMode();
            } else {
                c.enterLocalActiveMode();
            }
        }
    }

    /** Connect, read and data timeout in milliseconds; 0 means none. */
    public void setTimeout(int millis) {
        timeout = millis;
        FTPClient c = client;
        if (c != null && c.isConnected() && millis >= 0) {
            try {
                c.setSoTimeout(millis);
            } catch (SocketException e) {
                throw new UncheckedIOException(e);
            }
            c.setDataTimeout(Duration.ofMillis(millis));
        }
    }

    /** The directory that relative local files of upload() are taken from. */
    public void setLocalDir(File dir) {
        localDir = dir;
    }

    public void addFtpListener(FtpListener listener) {
        listeners.add(listener);
    }

    /** The code of the last reply, or 0 before any. */
    public int getResponseCode() {
        FTPClient c = client;
        return c == null ? 0 : c.getReplyCode();
    }

    /** The text of the last reply, or null before any. */
    public String getResponseText() {
        FTPClient c = client;
        String text = c == null ? null : c.getReplyString();
        return text == null ? null : text.trim();
    }

    /** 1 = ASCII, 2 = binary. */
    public int getMode() {
        return mode;
    }

    public void setAscii() throws FtpException {
        setFileType(ASCII, FTP.ASCII_FILE_TYPE);
    }

    public void setBinary() throws FtpException {
        setFileType(BINARY, FTP.BINARY_FILE_TYPE);
    }

    private void setFileType(int newMode, int fileType) throws FtpException {
        FTPClient c = client;
        if (c != null && c.isConnected()) {
            try {
                if (!c.setFileType(fileType)) {
                    throw failure("TYPE");
                }
            } catch (IOException e) {
                throw ioFailure("TYPE", e);
            }
        }
        mode = newMode;
    }

    public String getDir() throws FtpException {
        FTPClient c = connected();
        try {
            String dir = c.printWorkingDirectory();
            if (dir == null) {
                throw failure("PWD");
            }
            return dir;
        } catch (IOException e) {
            throw ioFailure("PWD", e);
        }
    }

    public void setDir(String dir) throws FtpException {
        FTPClient c = connected();
        try {
            if (!c.changeWorkingDirectory(dir)) {
                throw failure("CWD " + dir);
            }
        } catch (IOException e) {
            throw ioFailure("CWD " + dir, e);
        }
    }

    public void setDirUp() throws FtpException {
        FTPClient c = connected();
        try {
            if (!c.changeToParentDirectory()) {
                throw failure("CDUP");
            }
        } catch (IOException e) {
            throw ioFailure("CDUP", e);
        }
    }

    /** Entries of the current remote directory, as FtpFile; "." and ".." are left out. */
    public Enumeration getDirListing() throws FtpException {
        FTPClient c = connected();
        try {
            FTPFile[] files = c.listFiles();
            // commons-net gives an empty array when the server refuses LIST, so check the reply.
            if (!FTPReply.isPositiveCompletion(c.getReplyCode())) {
                throw failure("LIST");
            }
            List<FtpFile> entries = new ArrayList<>();
            for (FTPFile f : files) {
                if (f == null || f.getName() == null || f.getName().equals(".") || f.getName().equals("..")) {
                    continue;
                }
                entries.add(new FtpFile(f.getName(), f.isDirectory()));
            }
            return Collections.enumeration(entries);
        } catch (IOException e) {
            throw ioFailure("LIST", e);
        }
    }

    /** Names (String) in the current remote directory, as the server's NLST gives them. */
    public Enumeration getNameListing() throws FtpException {
        FTPClient c = connected();
        try {
            String[] names = c.listNames();
            if (names == null) {
                throw failure("NLST");
            }
            return Collections.enumeration(Arrays.asList(names));
        } catch (IOException e) {
            throw ioFailure("NLST", e);
        }
    }

    /** The lines (String) of the server's FEAT reply, one feature each. */
    public Enumeration getFeatures() throws FtpException {
        FTPClient c = connected();
        try {
            if (!c.features()) {
                throw failure("FEAT");
            }
            String[] lines = c.getReplyStrings();
            List<String> features = new ArrayList<>();
            // The first and last lines are the "211-" header and the "211 " end line.
            for (int i = 1; i < lines.length - 1; i++) {
                String feature = lines[i].trim();
                if (!feature.isEmpty()) {
                    features.add(feature);
                }
            }
            return Collections.enumeration(features);
        } catch (IOException e) {
            throw ioFailure("FEAT", e);
        }
    }

    public long getFilesize(String name) throws FtpException {
        FTPClient c = connected();
        String size;
        try {
            size = c.getSize(name);
        } catch (IOException e) {
            throw ioFailure("SIZE " + name, e);
        }
        if (size == null) {
            throw failure("SIZE " + name);
        }
        try {
            return Long.parseLong(size.trim());
        } catch (NumberFormatException e) {
            throw new FtpException("SIZE " + name + ": unexpected reply " + size);
        }
    }

    public Date getFileTimestamp(String name) throws FtpException {
        FTPClient c = connected();
        try {
            Calendar time = c.mdtmCalendar(name);
            if (time == null) {
                throw failure("MDTM " + name);
            }
            return time.getTime();
        } catch (IOException e) {
            throw ioFailure("MDTM " + name, e);
        }
    }

    public void deleteFile(String name) throws FtpException {
        FTPClient c = connected();
        try {
            if (!c.deleteFile(name)) {
                throw failure("DELE " + name);
            }
        } catch (IOException e) {
            throw ioFailure("DELE " + name, e);
        }
    }

    public void renameFile(String oldName, String newName) throws FtpException {
        FTPClient c = connected();
        try {
            if (!c.rename(oldName, newName)) {
                throw failure("RNFR/RNTO " + oldName + " -> " + newName);
            }
        } catch (IOException e) {
            throw ioFailure("RNFR/RNTO " + oldName, e);
        }
    }

    /** Sends one command line and returns the reply text ("250 Okay"); any reply code returns normally. */
    public String issueCommand(String command) throws FtpException {
        FTPClient c = connected();
        try {
            c.sendCommand(command);
            return c.getReplyString().trim();
        } catch (IOException e) {
            throw ioFailure(command, e);
        }
    }

    /** Writes the remote file to out from byte offset on (REST); out is left open. */
    public void download(OutputStream out, String name, long offset) throws FtpException {
        FTPClient c = connected();
        currentFile = name;
        try {
            c.setRestartOffset(offset > 0 ? offset : 0);
            if (!c.retrieveFile(name, out)) {
                throw new FtpBadDownloadResponseException("RETR " + name + ": " + getResponseText());
            }
        } catch (IOException e) {
            throw ioFailure("RETR " + name, e);
        } finally {
            currentFile = null;
        }
    }

    public void upload(File file, String name) throws FtpException {
        FTPClient c = connected();
        File local = file.isAbsolute() || localDir == null ? file : new File(localDir, file.getPath());
        currentFile = name;
        try (InputStream in = new FileInputStream(local)) {
            if (!c.storeFile(name, in)) {
                throw new FtpBadUploadResponseException("STOR " + name + ": " + getResponseText());
            }
        } catch (IOException e) {
            throw ioFailure("STOR " + name, e);
        } finally {
            currentFile = null;
        }
    }

    protected FTPClient connected() throws FtpException {
        FTPClient c = client;
        if (c == null || !c.isConnected()) {
            throw new FtpException("Not connected to " + host);
        }
        return c;
    }

    protected FtpException failure(String what) {
        return new FtpException(what + " failed: " + getResponseText());
    }

    protected FtpException ioFailure(String what, IOException e) {
        return new FtpException(what + " failed: " + e.getMessage(), e);
    }

    private static void closeQuietly(FTPClient c) {
        try {
            if (c.isConnected()) {
                c.disconnect();
            }
        } catch (IOException e) {
            // nothing more to close
        }
    }

    /** Passes the command channel to the listeners, masking the password. */
    private class CommandRelay implements ProtocolCommandListener {
        @Override
        public void protocolCommandSent(ProtocolCommandEvent event) {
            String line = "PASS".equalsIgnoreCase(event.getCommand()) ? "PASS ****" : event.getMessage().trim();
            for (FtpListener l : listeners) {
                l.commandSent(line);
            }
        }

        @Override
        public void protocolReplyReceived(ProtocolCommandEvent event) {
            String line = event.getMessage().trim();
            for (FtpListener l : listeners) {
                l.replyReceived(line);
            }
        }
    }

    /** Passes transfer progress to the listeners. */
    private class ProgressRelay implements CopyStreamListener {
        @Override
        public void bytesTransferred(CopyStreamEvent event) {
            bytesTransferred(event.getTotalBytesTransferred(), event.getBytesTransferred(), event.getStreamSize());
        }

        @Override
        public void bytesTransferred(long total, int bytes, long streamSize) {
            String name = currentFile;
            for (FtpListener l : listeners) {
                l.progress(name, total);
            }
        }
    }
}
