package diplomat.server.ftp;

import diplomat.common.FileFormat;
import diplomat.common.FileSpecBase;
import diplomat.common.ListResult;
import diplomat.model.ConnectionType;
import diplomat.server.ServerPaths;
import diplomat.server.agent.FileExistsException;
import diplomat.server.agent.FileSource;
import diplomat.server.job.Transaction;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The FTP agent's view of one FTP, FTPS or SFTP session: paths relative to the site's directory,
 * downloads to local files and transfer modes per file. The protocol work is done by
 * FileTransferClient.
 */
public class FtpClient {

    private Transaction job;

    private ConnectionType type;

    private FileTransferClient client = null;

    /**
     * Absolute remote directory that relative paths start from, and the one the session is in.
     */
    private String baseDirectory = null;

    private String workingDirectory = null;

    private File debugFile = null;

    private OutputStream debugStream = null;

    /**
     * @param job       the run the session belongs to, or null
     * @param type      FTP, FTPS or SFTP; null takes the site's protocol
     */
    public FtpClient(Transaction job, ConnectionType type) {
        this.job = job;
        this.type = type;
    }

    /**
     * Opens a session with the site and enters its directory. A session still open is closed
     * first. The protocol comes from the client's type, else the site's protocol, else FTPS when
     * secure is set and plain FTP when not.
     */
    public void connect(FileSpecBase site, boolean secure) throws IOException {
        close();

        ConnectionType protocol = type;
        if (protocol == null || !protocol.isFtp()) {
            protocol = site.getProtocol();
        }
        int flavor;
        if (protocol == ConnectionType.SFTP) {
            flavor = 2;
        } else if (protocol == ConnectionType.FTPS || (protocol == null && secure)) {
            flavor = 1;
        } else {
            flavor = 0;
        }

        FileTransferClient newClient = new FileTransferClient(flavor, site);
        if (flavor != 2) {
            newClient.setPassiveMode(site.isPassive());
        }
        if (FtpSettings.getTimeout() > 0) {
            newClient.setTimeout(FtpSettings.getTimeout());
        }
        if (FtpSettings.getDebugLevel() > 0) {
            openDebugLog();
            newClient.addListener(new TransferListener(debugStream));
        }
        newClient.connect(FtpSettings.getTimeout());
        client = newClient;

        String home = client.getWorkingDirectory();
        baseDirectory = resolve(home, site.getDirectory());
        workingDirectory = null;
        changeDirectory(null);
        if (job != null) {
            job.logDebug("Connected to " + site.getHost() + ", directory " + baseDirectory);
        }
    }

    /**
     * Ends the session; the client cannot be used until it connects again.
     */
    public void logout() throws IOException {
        FileTransferClient oldClient = client;
        client = null;
        workingDirectory = null;
        try {
            if (oldClient != null) {
                oldClient.disconnect();
            }
        } finally {
            closeDebugLog();
        }
    }

    /**
     * Like logout, but a failure to disconnect is ignored.
     */
    public void close() {
        try {
            logout();
        } catch (IOException e) {
            if (job != null) {
                job.logDebug("FTP disconnect error: " + e.getMessage());
            }
        }
    }

    /**
     * Enters a directory given relative to the site's directory; null is the site's directory.
     */
    public void changeDirectory(String directory) throws IOException {
        String target = resolve(baseDirectory, directory);
        if (!target.equals(workingDirectory)) {
            checkConnected().changeDirectory(target);
            workingDirectory = target;
        }
    }

    public void deleteFile(String fileName) throws IOException {
        checkConnected().deleteFile(fileName);
    }

    /**
     * Downloads a file of the current directory to a new local temporary file.
     *
     * @param expectedSize      the size the file should have, -1 when not known (not checked here)
     */
    public File download(String fileName, FileFormat format, long expectedSize) throws IOException {
        FileTransferClient c = checkConnected();
        setMode(c, format);
        File localFile = File.createTempFile("ftp", null, ServerPaths.getTempDirectory());
        boolean ok = false;
        try {
            OutputStream out = new FileOutputStream(localFile);
            try {
                c.download(out, fileName, 0);
            } finally {
                out.close();
            }
            ok = true;
        } finally {
            if (!ok) {
                localFile.delete();
            }
        }
        return localFile;
    }

    public long getSize(String fileName) throws IOException {
        return checkConnected().getFileSize(fileName);
    }

    public Date getModificationTime(String fileName) throws IOException {
        return checkConnected().getFileTimestamp(fileName);
    }

    public String printWorkingDirectory() throws IOException {
        return checkConnected().getWorkingDirectory();
    }

    /**
     * Names of the files (not directories) in the current directory. A listing the server
     * answers with 450 or 550 throws FtpEmptyListException.
     */
    public List listFiles() throws IOException {
        List names = new ArrayList();
        for (Iterator it = checkConnected().listFiles().iterator(); it.hasNext();) {
            ListResult entry = (ListResult) it.next();
            if (!entry.isDirectory()) {
                names.add(entry.getName());
            }
        }
        return names;
    }

    /**
     * Whether the current directory holds a file or directory of that name.
     */
    public boolean exists(String fileName) throws IOException {
        List entries;
        try {
            entries = checkConnected().listFiles();
        } catch (FtpEmptyListException e) {
            return false;
        }
        for (Iterator it = entries.iterator(); it.hasNext();) {
            if (fileName.equals(((ListResult) it.next()).getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uploads a local file into the current directory; true once the server took it.
     *
     * @throws FileExistsException      the file is there and overwrite is not set
     */
    public boolean upload(File file, String fileName, FileFormat format, boolean overwrite) throws IOException {
        FileTransferClient c = checkConnected();
        if (!overwrite && exists(fileName)) {
            throw new FileExistsException("File already exists and overwrite is not specified - " + fileName);
        }
        setMode(c, format);
        c.upload(file, fileName);
        return true;
    }

    public void rename(String oldName, String newName) throws IOException {
        checkConnected().renameFile(oldName, newName);
    }

    /**
     * The session's debug log, or null when the debug level keeps none.
     */
    public FileSource getDebugLog() {
        final File file = debugFile;
        if (file == null) {
            return null;
        }
        return new FileSource() {
            @Override
            public File getFile() {
                return file;
            }
        };
    }

    private FileTransferClient checkConnected() throws IOException {
        if (client == null) {
            throw new IOException("FTP client is not connected");
        }
        return client;
    }

    private void setMode(FileTransferClient c, FileFormat format) throws IOException {
        if (format == FileFormat.ASCII) {
            c.setAsciiMode();
        } else {
            c.setBinaryMode();
        }
    }

    /**
     * A path starting with "/" stands for itself; any other is taken from the start directory.
     */
    private static String resolve(String start, String path) {
        if (path == null || path.length() == 0) {
            return (start == null || start.length() == 0) ? "/" : start;
        }
        if (path.startsWith("/") || start == null || start.length() == 0) {
            return path;
        }
        return start.endsWith("/") ? start + path : start + "/" + path;
    }

    private void openDebugLog() throws IOException {
        if (debugFile == null) {
            debugFile = File.createTempFile("ftp-debug", ".log", ServerPaths.getTempDirectory());
        }
        debugStream = new FileOutputStream(debugFile, true);
    }

    private void closeDebugLog() {
        if (debugStream != null) {
            try {
                debugStream.close();
            } catch (IOException e) {
                // Nothing more to write to it
            }
            debugStream = null;
        }
    }
}
