/*
 * Wraps three third-party transfer clients, plain FTP, FTPS and SFTP, behind one set of methods,
 * so callers can work with a remote host without knowing which protocol is in use. The constructor
 * builds exactly one client from the connection spec and records the flavor. Every later call
 * switches on that flavor and forwards to that client. Library exceptions and runtime exceptions
 * are rethrown as FileTransferException or one of its more specific types. Connect and disconnect
 * run as FtpTask jobs on the JobScheduler with a bounded wait, while the other operations run on
 * the caller's thread.
 */
package diplomat.server.ftp;

import com.jscape.inet.ftp.FtpFile;
import com.jscape.inet.sftp.SftpFile;
import com.jscape.util.Logger.Level;

import diplomat.common.FileSpecBase;
import diplomat.common.SshKey;
import diplomat.common.ManagedCertificate;
import diplomat.model.PortSettings;
import diplomat.common.ListResult;
import diplomat.server.managers.CertificateManager;
import diplomat.server.managers.SshKeyManager;
import diplomat.server.managers.ConfigManager;
import diplomat.server.JobScheduler;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.TimeoutException;

/**
 * This class provides the client interface to FTP/FTPS/SFTP servers.  It determines which
 * client to use based on the flavor given for a particular connection and tries to make the
 * different behavior of the underlying implementations appear consistent.
 * Flavors: 0 = FTP, 1 = FTPS, 2 = SFTP.  Runtime failures are wrapped in a FileTransferException.
 */
public class FileTransferClient {
    /**
     * Set once in the constructor and never changed. Each public method except getFeatures throws
     * for any value other than 0, 1 or 2.
     */
    private int flavor;
    /**
     * Only the field matching flavor is assigned; the other two stay null, so each switch branch
     * must only touch its own client.
     */
    private com.jscape.inet.ftp.Ftp ftp = null;
    private com.jscape.inet.ftps.Ftps ftps = null;
    private com.jscape.inet.sftp.Sftp sftp = null;
    
    /**
     * Debug stream of the SFTP client; flushed and closed on disconnect.
     */
    private PrintStream debugStream = null;

    
    /**
     * Builds the client but opens no connection; connect must be called before any remote
     * operation. An unknown flavor throws before any client is created, and any runtime failure
     * while reading the spec or building the client is wrapped by the outer catch.
     */
    FileTransferClient(int connectionFlavor, FileSpecBase spec) throws FileTransferException {
        flavor = connectionFlavor;
        try {
            switch (connectionFlavor) {
                case 0: // FTP
                    {
                        // The spec's password is turned into a String here because the library
                        // constructor takes the plain credentials together with host and port.
                        ftp = new com.jscape.inet.ftp.Ftp(spec.getHost(), spec.getUsername(), new String(spec.getPassword()), spec.getPort());
                        // Port address and data port range only matter in active mode, where the
                        // server connects back to this side, so they are applied only when the
                        // spec is not passive.
                        if (!spec.isPassive()) {
                            PortSettings portConfig = ConfigManager.getInstance().getPortSettings();
                            // Values still at their defaults are not pushed to the client, so the
                            // library's own choice stays in effect unless configuration overrides
                            // it.
                            if (!portConfig.isDefaultPortAddress()) {
                                ftp.setPortAddress(portConfig.getPortAddress());
                            }
                            if (!portConfig.isDefaultDataPortRange()) {
                                ftp.setDataPortRange(portConfig.getDataPortMin(), portConfig.getDataPortMax());
                            }
                        }
                    }
                    break;
                    
                case 1: // FTPS
                    {
                        // Built like the FTP client; by default the library connection type is
                        // kept, which is replaced only below when implicit SSL is requested.
                        ftps = new com.jscape.inet.ftps.Ftps(spec.getHost(), spec.getUsername(), new String(spec.getPassword()), spec.getPort());
                        // With implicit SSL the TLS handshake starts as soon as the socket opens,
                        // not after an explicit upgrade command.
                        if (spec.isImplicitSsl()) {
        	                ftps.setConnectionType(com.jscape.inet.ftps.Ftps.IMPLICIT_SSL);
                        }
                        
                        String certMonitorGuid = spec.getCertificateMonitorGuid();
                        // A null or empty GUID means no managed certificate, and the Ftps verifier
                        // is left as the library default.
                        if (certMonitorGuid != null && certMonitorGuid.length() > 0) {
                            ManagedCertificate certMonitor = CertificateManager.getInstance().getCertificate(certMonitorGuid);
                            // If the GUID does not resolve to a known certificate, the verifier is
                            // also left unchanged rather than failing construction.
                            if (certMonitor != null) {
                                ftps.setFtpsCertificateVerifier(new CertificateVerifier(certMonitor));
                            }
                        } 
                        
                        if (!spec.isPassive()) { 
                            PortSettings portConfig = ConfigManager.getInstance().getPortSettings();
                            if (!portConfig.isDefaultPortAddress()) {
                                ftps.setPortAddress(portConfig.getPortAddress());
                            }
                            if (!portConfig.isDefaultDataPortRange()) {
                                ftps.setDataPortRange(portConfig.getDataPortMin(), portConfig.getDataPortMax());
                            }
                        }
                    }
                    
                    break;
                    
                case 2: // SFTP
                    {
                        com.jscape.inet.ssh.util.SshParameters params = null;
                        // Without a key reference the spec's password authenticates the login.
                        // With a key reference, the same password field is reused as the key's
                        // passphrase.
                        if (spec.getSshKeyReference() == null) {
                            params = new com.jscape.inet.ssh.util.SshParameters(spec.getHost(), 
                                    spec.getPort(), spec.getUsername(), new String(spec.getPassword()));
                        } else {
                            SshKey key = SshKeyManager.getInstance().getKey(spec.getSshKeyReference().getId());
                            // A referenced key that the manager no longer holds stops
                            // construction, and the message carries the missing key id.
                            if (key == null) {
                                throw new FileTransferException(new IllegalStateException("SSH key not found: " + spec.getSshKeyReference().getId())); 
                            }
                            String passPhrase = new String(spec.getPassword());
                            // An empty password is passed as a null passphrase rather than an
                            // empty string, so a key without a passphrase is handed to the library
                            // with no passphrase at all.
                            if (passPhrase.length() == 0) {
                                passPhrase = null;
                            }
                            
                            params = new com.jscape.inet.ssh.util.SshParameters(spec.getHost(), 
                                    spec.getPort(), spec.getUsername(), passPhrase, key.getPrivateKey() );
                        }
                        
                        // The SFTP client is created from the parameters only; settings such as
                        // timeout, mode and listeners are applied afterwards through the other
                        // methods.
                        sftp = new com.jscape.inet.sftp.Sftp(params);
                    }
                    break;
                    
                // Flavors outside 0 to 2 are rejected here, so no object exists with all three
                // clients null.
                default:
                    throw new FileTransferException(new IllegalArgumentException( 
                            "Invalid flavor: " + Integer.toString(connectionFlavor))); 
            }
        } catch (RuntimeException rtEx) {
            // Runtime failures from the spec, the managers or the library constructors, for
            // example a NullPointerException from a missing field, reach callers as
            // FileTransferException.
            throw new FileTransferException(rtEx);
        }
    }
    
    /**
     * Resets the command channel (FTPS clients only).
     */
    public void resetCommandChannel() throws FileTransferException {
        // Plain FTP and SFTP fall through without doing anything, so callers can invoke this for
        // any flavor.
        try {
            switch (flavor) {
                case 0: // FTP
                    break;
                    
                case 1: // FTPS
                    try {
                        // The shutdown flag is switched off before the clear so that the clear is
                        // done with that setting; an FtpException from either call is wrapped.
                        ftps.setShutdownCCC(false);
                        ftps.clearCommandChannel();
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        throw new FileTransferException(ftpEx);
                    }
                    break;
                    
                case 2: // SFTP
                    break;
                    
                default:
                    throw new FileTransferException(new IllegalArgumentException( 
                            "Invalid flavor: " + Integer.toString(flavor))); 
            }
        } catch (RuntimeException rtEx) {
            throw new FileTransferException(rtEx);
        }
    }
    
    /**
     * Connects the client to the host specified in the constructor.
     */
    public void connect(int timeout) throws FileTransferException {
        // Only the task is built inside the switch; the actual connect happens afterwards on a
        // scheduler thread, limited by the timeout.
        FtpTask task = null;
        try {
        	switch (flavor) {
                case 0: // FTP
                    task = new ConnectTask(ftp);
                    break;
                    
                case 1: // FTPS
                    task = new ConnectTask(ftps);
                    break;
                    
                case 2: // SFTP
                    task = new ConnectTask(sftp);
                    break;
                    
                default:
                    throw new FileTransferException(new IllegalArgumentException( 
                            "Invalid flavor: " + Integer.toString(flavor)));                 
            }
        } catch (RuntimeException rtEx) {
            throw new FileTransferException(rtEx);
        }
        
    	// This call sits outside the try, so its FileTransferException, including the timeout
    	// case, is thrown as is and not wrapped again. Timeout is in milliseconds, and zero or
    	// less means the 30 second default.
    	runCommandWithTimeout(task, "connect", timeout);
    }
    
    /**
     * Deletes a file on the other end.
     *
     * @param filename		name of file to delete
     */
    public void deleteFile(String filename) throws FileTransferException {
        // Runs on the caller's thread. Library exceptions and runtime exceptions from any branch
        // are all converted to FileTransferException.
        try {
            switch (flavor) {
                case 0: // FTP
                    try {
                        ftp.deleteFile(filename);
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        throw new FileTransferException(ftpEx);
                    }
                    break;
                    
                case 1: // FTPS
                    try {
                        ftps.deleteFile(filename);
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        throw new FileTransferException(ftpEx);
                    }
                    break;
                    
                case 2: // SFTP
                    try {
                        sftp.deleteFile(filename);
                    } catch (com.jscape.inet.sftp.SftpException sftpEx) {
                        throw new FileTransferException(sftpEx);
                    } catch (IllegalStateException isEx) {
                        throw new FileTransferException(isEx);
                    }
                    break;
                    
                default:
                    throw new FileTransferException(new IllegalArgumentException( 
                            "Invalid flavor: " + Integer.toString(flavor))); 
            }
        } catch (RuntimeException rtEx) {
            throw new FileTransferException(rtEx);
        }
    }
    
    /**
     * Closes the connection to the other end.
     */
    public void disconnect() throws FileTransferException {
    	// Like connect, the disconnect runs as a scheduled task, so a server that stops answering
    	// cannot block the caller beyond the wait limit.
    	FtpTask task = null;
        try {
            switch (flavor) {
                case 0: // FTP
                    task = new DisconnectTask(ftp);
                    break;
                    
                case 1: // FTPS
                    task = new DisconnectTask(ftps);
                    break;
                    
                    
                case 2: // SFTP
                    task = new DisconnectTask(sftp);
                    break;
                    
                default:
                    throw new FileTransferException(new IllegalArgumentException( 
                            "Invalid flavor: " + Integer.toString(flavor))); 
            } 
        } catch (RuntimeException rtEx) {
            throw new FileTransferException(rtEx);
        }
        
        // Uses the default wait of 30 seconds. A timeout or task failure throws here, in which
        // case the debug stream below is not closed.
        runCommand(task, "disconnect");
        
        // The debug stream is only ever created for SFTP in addListener. Closing the PrintStream
        // also closes the listener's underlying stream, so that stream cannot be reused after
        // disconnect.
        if (flavor == 2 && debugStream != null) {
            debugStream.flush();
            debugStream.close();
        }
    }
    
    /**
     * Downloads a file to a stream.  
     *
     * @param outStream			Stream to write download into.  It is the 
     * 							caller's responsibility to close the stream.
     * @param filename			Name of file to download.
     * @param localOffset		Offset to resume the download from (ignored for SFTP).
     */
    public void download(OutputStream outStream, String filename, long localOffset) throws FileTransferException {
        // Bytes are written to the caller's stream. The offset lets FTP and FTPS resume, so with
        // localOffset 1000 the transfer starts at byte 1000 of the remote file.
        try {
            switch (flavor) {
                case 0: // FTP
                    try {
                        ftp.download(outStream, filename, localOffset);
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                    	// Only plain FTP maps a bad download response to its own exception type.
                    	// Callers can catch FtpBadDownloadException to handle that case apart from
                    	// other failures.
                    	if (ftpEx instanceof com.jscape.inet.ftp.FtpBadDownloadResponseException) {
                    		throw new FtpBadDownloadException(ftpEx);
                    	} else {
                    		throw new FileTransferException(ftpEx);
                    	}
                    }
                    
                    break;
                    
                case 1: // FTPS
                    try {
                        ftps.download(outStream, filename, localOffset);
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        throw new FileTransferException(ftpEx);
                    }
                    
                    break;
                    
                case 2: // SFTP
                    try {
                        // The SFTP call takes no offset, so the whole file is always written from
                        // its start.
                        sftp.download(outStream, filename);
                    } catch (com.jscape.inet.sftp.SftpException sftpEx) {
                        throw new FileTransferException(sftpEx);
                    } catch (IllegalStateException isEx) {
                        throw new FileTransferException(isEx);
                    }
                    break;
                    
                default:
                    throw new FileTransferException(new IllegalArgumentException( 
                            "Invalid flavor: " + Integer.toString(flavor))); 
            }
        } catch (RuntimeException rtEx) {
            throw new FileTransferException(rtEx);
        }
    }
    
    /**
     * Retrieves file and directory information for the current remote directory.
     *
     * @return		List of ListResult objects.
     */
    public List listFiles() throws FileTransferException {
        // Builds a ListResult for every entry in the current remote directory. An empty directory
        // gives an empty list, not null.
        List entries = new ArrayList();
        
        try {
            switch (flavor) {
                case 0: // FTP
                    try {
                        java.util.Enumeration listing = ftp.getDirListing();
                        FtpFile ftpFile;
                        ListResult result;
                        while (listing.hasMoreElements()) {
                            ftpFile = (FtpFile)listing.nextElement();
                            result = new ListResult();
                            result.setName(ftpFile.getFilename());
                            // The FTP listing gives only a file name, so the name also serves as
                            // the path, relative to the current directory.
                            result.setPath(ftpFile.getFilename());
                            result.setExists(true);
                            result.setDirectory(ftpFile.isDirectory());
                            entries.add(result);
                        }
                        
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        // A 450 or 550 reply that does not mention PORT is taken to mean there was
                        // nothing to list and is signalled by FtpEmptyListException. Other
                        // failures, such as a PORT problem in active mode, become a plain
                        // FileTransferException.
                        if (isRetryableReply(ftp.getResponseCode(), ftp.getResponseText())) {
                            throw new FtpEmptyListException();
                        }
                        throw new FileTransferException(ftpEx);
                    }
                    break;
                    
                case 1: // FTPS
                    try {
                        java.util.Enumeration listing = ftps.getDirListing();
                        FtpFile ftpFile;
                        ListResult result;
                        while (listing.hasMoreElements()) {
                            ftpFile = (FtpFile)listing.nextElement();
                            result = new ListResult();
                            result.setName(ftpFile.getFilename());
                            result.setPath(ftpFile.getFilename());
                            result.setExists(true);
                            result.setDirectory(ftpFile.isDirectory());
                            entries.add(result);
                        }
                        
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        // FTPS applies the same 450/550 rule, reading the code and text of the
                        // reply that made the listing fail.
                        if (isRetryableReply(ftps.getResponseCode(), ftps.getResponseText())) {
                            throw new FtpEmptyListException();
                        }
                        throw new FileTransferException(ftpEx);
                    }
                    break;
                    
                case 2: // SFTP
                    try {
                        java.util.Enumeration listing = sftp.getDirListing();
                        SftpFile sftpFile;
                        ListResult result;
                        while (listing.hasMoreElements()) {
                            sftpFile = (SftpFile)listing.nextElement();
                            result = new ListResult();
                            result.setName(sftpFile.getFilename());
                            // Unlike the FTP branches, SFTP entries carry the library's full path
                            // and its own exists flag instead of always true.
                            result.setPath(sftpFile.getPath());
                            result.setExists(sftpFile.exists());
                            result.setDirectory(sftpFile.isDirectory());
                            entries.add(result);
                        }
                    } catch (com.jscape.inet.sftp.SftpException sftpEx) {
                        throw new FileTransferException(sftpEx);
                    } catch (IllegalStateException isEx) {
                        throw new FileTransferException(isEx);
                    }
                    break;
                    
                default:
                    throw new FileTransferException(new IllegalArgumentException( 
                            "Invalid flavor: " + Integer.toString(flavor))); 
            }
        } catch (RuntimeException rtEx) {
            throw new FileTransferException(rtEx);
        }
        
        return entries;
    }
    
    /**
     * Gets the features supported by the server.  FTP/FTPS only.
     * 
     * @return 		the features, or null for SFTP or when the request fails.
     */
    public Enumeration getFeatures() {
    	// Unlike the other methods, this one throws nothing. Failures are swallowed and reported
    	// as null, and any flavor other than 0 or 1 also returns null.
    	Enumeration features = null;
        switch (flavor) {
            case 0: // FTP
                try {
                	features = ftp.getFeatures();
                } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                }
                break;
                
            case 1: // FTPS
                try {
                	features = ftps.getFeatures();
                } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                }
                break;
                
            default:
                break;
        }
        
        return features;
    }
    
    /**
     * Gets the size of the file on the other end.
     *
     * @param fileNameOnHost		Name on other end
     * @return number of bytes
     */
    public long getFileSize(String fileNameOnHost) throws FileTransferException {
        // Each branch returns straight from the library call, so no break is needed; the value is
        // whatever the library reports for the named file.
        try {
            switch (flavor) {
                case 0: // FTP
                    try {
                        return ftp.getFilesize(fileNameOnHost);
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        throw new FileTransferException(ftpEx);
                    }
                    
                case 1: // FTPS
                    try {
                        return ftps.getFilesize(fileNameOnHost);
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        throw new FileTransferException(ftpEx);
                    }
                    
                case 2: // SFTP
                    try {
                        return sftp.getFilesize(fileNameOnHost);
                    } catch (com.jscape.inet.sftp.SftpException sftpEx) {
                        throw new FileTransferException(sftpEx);
                    } catch (IllegalStateException isEx) {
                        throw new FileTransferException(isEx);
                    }
                    
                default:
                    throw new FileTransferException(new IllegalArgumentException( 
                            "Invalid flavor: " + Integer.toString(flavor))); 
            }
        } catch (RuntimeException rtEx) {
            throw new FileTransferException(rtEx);
        }
    }
    
    /**
     * Gets the modification timestamp of the file on the other end.
     *
     * @param fileNameOnHost		Name on other end
     * @return a Date object
     */
    public Date getFileTimestamp(String fileNameOnHost) throws FileTransferException {
        // The Date comes straight from the library for all three flavors, with no time zone
        // adjustment here.
        try {
            switch (flavor) {
                case 0: // FTP
                    try {
                        return ftp.getFileTimestamp(fileNameOnHost);
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        throw new FileTransferException(ftpEx);
                    }
                    
                case 1: // FTPS
                    try {
                        return ftps.getFileTimestamp(fileNameOnHost);
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        throw new FileTransferException(ftpEx);
                    }
                    
                case 2: // SFTP
                    try {
                        return sftp.getFileTimestamp(fileNameOnHost);
                    } catch (com.jscape.inet.sftp.SftpException sftpEx) {
                        throw new FileTransferException(sftpEx);
                    } catch (IllegalStateException isEx) {
                        throw new FileTransferException(isEx);
                    }
                    
                default:
                    throw new FileTransferException(new IllegalArgumentException( 
                            "Invalid flavor: " + Integer.toString(flavor))); 
            }
        } catch (RuntimeException rtEx) {
            throw new FileTransferException(rtEx);
        }
    }
    
    /**
     * Gets the path names of the elements in the current remote directory.
     *
     * @return enumeration of path names
     */
    public Enumeration getNameListing() throws FileTransferException {
        // Returns the library enumeration as is, unlike listFiles, which copies entries into
        // ListResult objects.
        try {
            switch (flavor) {
                case 0: // FTP
                    try {
                        return ftp.getNameListing();
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        // Follows the same reply rule as listFiles, so callers can treat a missing
                        // or empty directory the same way for both listing calls.
                        if (isRetryableReply(ftp.getResponseCode(), ftp.getResponseText())) {
                            throw new FtpEmptyListException();
                        }
                        throw new FileTransferException(ftpEx);
                    }
                    
                case 1: // FTPS
                    try {
                        return ftps.getNameListing();
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        if (isRetryableReply(ftps.getResponseCode(), ftps.getResponseText())) {
                            throw new FtpEmptyListException();
                        }
                        throw new FileTransferException(ftpEx);
                    }
                  
                case 2: // SFTP
                    try {
                        return sftp.getNameListing();
                    } catch (com.jscape.inet.sftp.SftpException sftpEx) {
                        throw new FileTransferException(sftpEx);
                    } catch (IllegalStateException isEx) {
                        throw new FileTransferException(isEx);
                    }
                    
                default:
                    throw new FileTransferException(new IllegalArgumentException( 
                            "Invalid flavor: " + Integer.toString(flavor))); 
            }
        } catch (RuntimeException rtEx) {
            throw new FileTransferException(rtEx);
        }
	}
    
    /**
     * Gets the current working directory on the other end.
     *
     * @return current remote directory
     */
    public String getWorkingDirectory() throws FileTransferException {
    	// Stays null only if a branch fails to assign it, and every failing branch throws, so a
    	// return always carries the library's answer.
    	String remotePath = null;
        try {
            switch (flavor) {
                case 0: // FTP
                    try {
                        remotePath = ftp.getDir();
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        throw new FileTransferException(ftpEx);
                    }
                    break;
                    
                case 1: // FTPS
                    try {
                        remotePath = ftps.getDir();
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        throw new FileTransferException(ftpEx);
                    }
                    break;
                    
                case 2: // SFTP
                    try {
                        remotePath = sftp.getDir();
                    } catch (IllegalStateException isEx) {
                        throw new FileTransferException(isEx);
                    }
                    break;
                    
                default:
                    throw new FileTransferException(new IllegalArgumentException( 
                            "Invalid flavor: " + Integer.toString(flavor))); 
            }
        } catch (RuntimeException rtEx) {
            throw new FileTransferException(rtEx);
        }
        
        return remotePath;
    }
    
    /**
     * Renames a file/directory on the other end.
     *
     * @param oldName			Old name.
     * @param newName			replacement name.
     */
    public void renameFile(String oldName, String newName) throws FileTransferException {
        // Applies to files and directories alike. Any library failure is wrapped, and for SFTP a
        // runtime failure is wrapped by the outer catch.
        try {
            switch (flavor) {
                case 0: // FTP
                    try {
                        ftp.renameFile(oldName, newName);
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        throw new FileTransferException(ftpEx);
                    }
                    break;
                    
                case 1: // FTPS
                    try {
                        ftps.renameFile(oldName, newName);
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        throw new FileTransferException(ftpEx);
                    }
                    
                    break;
                    
                case 2: // SFTP
                    try {
                        sftp.renameFile(oldName, newName);
                    } catch (com.jscape.inet.sftp.SftpException sftpEx) {
                        throw new FileTransferException(sftpEx);
                    }
                    
                    break;
                    
                default:
                    throw new FileTransferException(
                        new IllegalArgumentException(
                                "Invalid flavor: " + Integer.toString(flavor))); 
            }
        } catch (RuntimeException rtEx) {
            throw new FileTransferException(rtEx);
        }
    }
    
    /**
     * Sends the SITE command to the other end.  FTP/FTPS flavors only.
     *
     * @param cmd			SITE command.
     */
    public void issueSiteCommand(String cmd) throws FileTransferException {
        // The raw text is appended after "SITE " with no checks, and the server decides what it
        // means.
        try {
            switch (flavor) {
    	        case 0: // FTP
    	            try {
    	                // issueCommand returns the reply line, and checkReplyCode turns anything
    	                // outside 2xx into an exception, because a rejected command would not
    	                // otherwise be noticed here.
    	                checkReplyCode(ftp.issueCommand("SITE " + cmd));
    	            } catch (com.jscape.inet.ftp.FtpException ftpEx) {
    	                throw new FileTransferException(ftpEx);
    	            }
    	            
    	            break;
                    
                case 1: // FTPS
                    try {
                        checkReplyCode(ftps.issueCommand("SITE " + cmd));
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        throw new FileTransferException(ftpEx);
                    }
                    
                    break;
                    
                case 2: // SFTP
                	// SFTP has no SITE command, so the call succeeds without doing anything.
                	break;
                    
                default:
                    throw new FileTransferException(new IllegalArgumentException( 
                            "Invalid flavor: " + Integer.toString(flavor))); 
            }
        } catch (RuntimeException rtEx) {
            throw new FileTransferException(rtEx);
        }
    }
    
    /**
     * Sends the ACCT command to the other end.  FTP/FTPS flavors only.
     *
     * @param accountSpec		Account/password for accessing host.
     */
    public void issueAcctCommand(String accountSpec) throws FileTransferException {
        // The account text goes to the server as is after "ACCT ", and the reply must be 2xx or an
        // exception follows.
        try {
            switch (flavor) {
                case 0: // FTP
                    try {
                        checkReplyCode(ftp.issueCommand("ACCT " + accountSpec));
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        throw new FileTransferException(ftpEx);
                    }
                    
                    break;
                    
                case 1: // FTPS
                    try {
                        checkReplyCode(ftps.issueCommand("ACCT " + accountSpec));
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        throw new FileTransferException(ftpEx);
                    }
                    
                    break;
                    
                case 2: // SFTP
                	// SFTP has no ACCT command; the call returns without error and sends nothing.
                	break;
                    
                default:
                    throw new FileTransferException(new IllegalArgumentException( 
                            "Invalid flavor: " + Integer.toString(flavor))); 
            }
        } catch (RuntimeException rtEx) {
            throw new FileTransferException(rtEx);
        }
    }
    
    /**
     * Sets the client to send files in ASCII mode (mode 1).
     *
     * @return a boolean indicating whether or not this call made a change.
     */
    public boolean setAsciiMode() throws FileTransferException {
    	// Checks the current mode first so that no command is sent when the client is already in
    	// ASCII mode.
    	boolean changed = false;
        try {
            switch (flavor) {
                case 0: // FTP
                    try {
                        // With the mode at 2 (binary), setAscii runs and true is returned; with
                        // the mode already at 1, nothing is sent and false is returned.
                        if (ftp.getMode() != 1) {
                            ftp.setAscii();
                            changed = true;
                        }
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        throw new FileTransferException(ftpEx);
                    }
                    
                    break;
                    
                case 1: // FTPS
                    try {
                        if (ftps.getMode() != 1) {
                            ftps.setAscii();
                            changed = true;
                        }
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        throw new FileTransferException(ftpEx);
                    }
                    
                    break;
                    
                case 2: // SFTP
                    // The SFTP calls are not wrapped in a library catch, so any runtime failure
                    // here is wrapped by the outer catch.
                    if (sftp.getMode() != 1) {
                        sftp.setAscii();
                        changed = true;
                    }
                    
                    break;
                    
                default:
                    throw new FileTransferException(new IllegalArgumentException( 
                            "Invalid flavor: " + Integer.toString(flavor))); 
            }
        } catch (RuntimeException rtEx) {
            throw new FileTransferException(rtEx);
        }

        return changed;
    }
    
    /**
     * Sets the client to send files in binary mode (mode 2).
     *
     * @return a boolean indicating whether or not this call made a change.
     */
    public boolean setBinaryMode() throws FileTransferException {
    	// Mirror of setAsciiMode, testing for mode 2: for example, mode 1 leads to setBinary and
    	// true, while mode 2 already returns false with no change.
    	boolean changed = false;
        try {
            switch (flavor) {
                case 0: // FTP
                    try {
                        if (ftp.getMode() != 2) {
                            ftp.setBinary();
                            changed = true;
                        }
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        throw new FileTransferException(ftpEx);
                    }
                    
                    break;
                    
                case 1: // FTPS
                    try {
                        if (ftps.getMode() != 2) {
                            ftps.setBinary();
                            changed = true;
                        }
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        throw new FileTransferException(ftpEx);
                    }
                    
                    break;
                    
                case 2: // SFTP
                    if (sftp.getMode() != 2) {
                        sftp.setBinary();
                        changed = true;
                    }
                    
                    break;
                    
                default:
                    throw new FileTransferException(new IllegalArgumentException( 
                            "Invalid flavor: " + Integer.toString(flavor))); 
            }
        } catch (RuntimeException rtEx) {
            throw new FileTransferException(rtEx);
        }

        return changed;
    }
    
    /**
     * Adds a listener to the client.  For SFTP, the listener's debug stream, if any,
     * receives the client's debug output.
     *
     * @param listener			listener to attach
     */
    public void addListener(TransferListener listener) throws FileTransferException {
        // The same TransferListener object is registered as an FTP listener or an SFTP listener,
        // depending on the flavor.
        try {
            switch (flavor) {
                case 0: // FTP
                    ftp.addFtpListener(listener);
                    break;
                    
                case 1: // FTPS
                    ftps.addFtpListener(listener);
                    break;
                    
                case 2: // SFTP
                    sftp.addSftpListener(listener);
                    // This local variable hides the field of the same name; the field is set
                    // below, which lets disconnect later flush and close the stream.
                    OutputStream debugStream = listener.getDebugStream();
                    if (debugStream != null) {
                        // Only exceptions from the debug setup are caught here. The listener has
                        // already been added, so it stays registered even if debugging fails.
                        try {
                            sftp.setDebug(true);
                            // Debug output is turned on only when the listener supplies a stream.
                            // It is written at FINE level through a new PrintStream wrapping that
                            // stream, which disconnect flushes and closes.
                            sftp.setDebugLevel(Level.FINE);
                            this.debugStream = new PrintStream(debugStream);
                            sftp.setDebugStream(this.debugStream);
                        } catch (Exception e) {
                            // if debugging cannot be set up, carry on without it
                            System.out.println("Error setting up SFTP debug");
                            e.printStackTrace();
                        }
                    }
                    break;
                    
                default:
                    throw new FileTransferException(new IllegalArgumentException( 
                            "Invalid flavor: " + Integer.toString(flavor))); 
            }
        } catch (RuntimeException rtEx) {
            throw new FileTransferException(rtEx);
        }
    }
    
    /**
     * Changes the current directory (on the other end)
     *
     * @param remoteDir			remote directory to change to
     */
    public void changeDirectory(String remoteDir) throws FileTransferException {
        // A missing or forbidden directory is reported differently for FTP and FTPS than other
        // failures, while SFTP wraps every failure the same way.
        try {
            switch (flavor) {
                case 0: // FTP
                    try {
                        ftp.setDir(remoteDir);
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        // 550 is the standard FTP reply for a requested action that was not taken.
                        // It becomes FtpConnectException, which carries only the library's message
                        // and not the original exception.
                        if (ftp.getResponseCode() == 550) {
                            throw new FtpConnectException(ftpEx.getMessage());
                        } 
                        throw new FileTransferException(ftpEx);
                    }
                    
                    break;
                    
                case 1: // FTPS
                    try {
                        ftps.setDir(remoteDir);
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        if (ftps.getResponseCode() == 550) {
                            throw new FtpConnectException(ftpEx.getMessage());
                        } 
                        throw new FileTransferException(ftpEx);
                    }
                    
                    break;
                    
                case 2: // SFTP
                    try {
                        sftp.setDir(remoteDir);
                    } catch (com.jscape.inet.sftp.SftpException sftpEx) {
                        throw new FileTransferException(sftpEx);
                    } catch (IllegalStateException isEx) {
                        throw new FileTransferException(isEx);
                    }
                    
                    break;
                    
                default:
                    throw new FileTransferException(new IllegalArgumentException( 
                            "Invalid flavor: " + Integer.toString(flavor))); 
            }
        } catch (RuntimeException rtEx) {
            throw new FileTransferException(rtEx);
        }
    }
    
    /**
     * Change the remote current working directory to the parent.
     */
    public void changeToParentDirectory() throws FileTransferException {
        // Moves one level up on the server. For SFTP, both the library exception and
        // IllegalStateException are wrapped.
        try {
            switch (flavor) {
                case 0: // FTP
                    try {
                        ftp.setDirUp();
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        throw new FileTransferException(ftpEx);
                    }
                    
                    break;
                    
                case 1: // FTPS
                    try {
                        ftps.setDirUp();
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        throw new FileTransferException(ftpEx);
                    }
                    
                    break;
                    
                case 2: // SFTP
                    try {
                        sftp.setDirUp();
                    } catch (com.jscape.inet.sftp.SftpException sftpEx) {
                        throw new FileTransferException(sftpEx);
                    } catch (IllegalStateException isEx) {
                        throw new FileTransferException(isEx);
                    }
                    
                    break;
                    
                default:
                    throw new FileTransferException(new IllegalArgumentException( 
                            "Invalid flavor: " + Integer.toString(flavor))); 
            }
        } catch (RuntimeException rtEx) {
            throw new FileTransferException(rtEx);
        }
    }
    
    /**
     * Change the local current working directory.
     */
    public void setLocalDirectory(File localDir) throws FileTransferException {
        // Only sets the client's local directory; nothing is sent to the server.
        try {
            switch (flavor) {
                case 0: // FTP
                    ftp.setLocalDir(localDir);
                    break;
                    
                case 1: // FTPS
                    ftps.setLocalDir(localDir);
                    break;
                    
                case 2: // SFTP
                    sftp.setLocalDir(localDir);
                    break;
                    
                default:
                    throw new FileTransferException(new IllegalArgumentException( 
                            "Invalid flavor: " + Integer.toString(flavor))); 
            }
        } catch (RuntimeException rtEx) {
            throw new FileTransferException(rtEx);
        }
    }
    
    /**
     * Change the client to go into passive data connect mode.  This is ignored for SFTP clients.
     *
     * @param value			True = passive, false = active mode.
     */
    public void setPassiveMode(boolean value) throws FileTransferException {
        // Affects later data transfers on FTP and FTPS. The port settings from the constructor
        // matter only when active mode is in use.
        try {
            switch (flavor) {
                case 0: // FTP
                    ftp.setPassive(value);
                    break;
                    
                case 1: // FTPS
                    ftps.setPassive(value);
                    break;
                    
                case 2: // SFTP
                	// no concept of passive/active with SFTP
                	break;
                    
                default:
                    throw new FileTransferException(new IllegalArgumentException( 
                            "Invalid flavor: " + Integer.toString(flavor))); 
            }
        } catch (RuntimeException rtEx) {
            throw new FileTransferException(rtEx);
        }
    }
    
    /**
     * Set the timeout on the client.
     *
     * @param timeout			Timeout
     */
    public void setTimeout(int timeout) throws FileTransferException {
        // The value is passed through unchanged to whichever client is active, so its unit is the
        // library's.
        try {
            switch (flavor) {
                case 0: // FTP
                    ftp.setTimeout(timeout);
                    break;
                    
                case 1: // FTPS
                    ftps.setTimeout(timeout);
                    break;
                    
                case 2: // SFTP
                    sftp.setTimeout(timeout);
                    break;
                    
                default:
                    throw new FileTransferException(new IllegalArgumentException( 
                            "Invalid flavor: " + Integer.toString(flavor))); 
            }
        } catch (RuntimeException rtEx) {
            throw new FileTransferException(rtEx);
        }
    }
    
    /**
     * Uploads a file to the other end.
     *
     * @param file			Name of file to upload.
     * @param fileNameOnServer			Name file should have on other end.
     */
    public void upload(File file, String fileNameOnServer) throws FileTransferException {
        // The local file is sent under the given remote name. As with download, only plain FTP
        // maps a bad upload response to its own type.
        try {
            switch (flavor) {
                case 0: // FTP
                    try {
                        ftp.upload(file, fileNameOnServer);
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                    	// FtpBadUploadException lets callers tell a rejected upload response apart
                    	// from other FTP failures.
                    	if (ftpEx instanceof com.jscape.inet.ftp.FtpBadUploadResponseException) {
                    		throw new FtpBadUploadException(ftpEx);
                    	} else {
                    		throw new FileTransferException(ftpEx);
                    	}
                    }
                    
                    break;
                    
                case 1: // FTPS
                    try {
                        ftps.upload(file, fileNameOnServer);
                    } catch (com.jscape.inet.ftp.FtpException ftpEx) {
                        // FTPS does not get the bad upload mapping, so every FTPS upload failure
                        // comes out as a plain FileTransferException.
                        throw new FileTransferException(ftpEx);
                    }
                    
                    break;
                    
                case 2: // SFTP
                    try {
                        sftp.upload(file, fileNameOnServer);
                    } catch (com.jscape.inet.sftp.SftpException sftpEx) {
                    	throw new FileTransferException(sftpEx);
                    } catch (IllegalStateException isEx) {
                        throw new FileTransferException(isEx);
                    }
                    
                    break;
                    
                default:
                    throw new FileTransferException(
                        new IllegalArgumentException(
                                "Invalid flavor: " + Integer.toString(flavor))); 
            }
        } catch (RuntimeException rtEx) {
            throw new FileTransferException(rtEx);
        }
    }
    
    /**
     * Decides whether a 450/550 reply is one that does not come from a PORT failure.
     */
    private boolean isRetryableReply(int replyCode, String reason) {
    	
    	// Codes other than 450 and 550 are never treated as an empty listing. For example, 425
    	// returns false.
    	if (replyCode == 450 || replyCode == 550) {
    		// A reply such as 550 with text mentioning PORT returns false, so an active mode data
    		// connection failure is not taken for an empty directory. A null reason with 550
    		// returns true.
    		if (reason != null && reason.contains("PORT")) {
    			return false;
    		}
    		return true;
    	}
    	
    	return false;
    }
    
    // Checks the reply code returned from issueCommand and throws an exception unless it is 2xx
    private void checkReplyCode(String replyStr) throws FileTransferException {
        // reply string will look like: 250 Some message.  or if there's no message,
        // we'll just get a code.
        int pos = replyStr.indexOf(" ");
        // For "250 Directory changed" the space is at index 3, so "250" is parsed. For a bare
        // "200" there is no space and the whole string is parsed.
        if (pos > -1) {
            replyStr = replyStr.substring(0, pos);
        }
        try {
            // A reply such as "550 Denied" gives 550, outside 200 to 299, and throws. Text that is
            // not a number, or an empty reply, throws NumberFormatException, which is wrapped.
            int replyCode = Integer.parseInt(replyStr);
            
            // In FTP, 2xx codes indicate success
            if (replyCode < 200 || replyCode > 299) {
                throw new FileTransferException(new Exception("Bad FTP reply code: " + replyStr));
            }
        } catch (NumberFormatException nfEx) {
            throw new FileTransferException(nfEx);
        }
    }
    
    /**
     * A timeout of 0 falls through to the 30 second default in runCommandWithTimeout.
     */
    private void runCommand(FtpTask task, String taskTitle) throws FileTransferException {
    	runCommandWithTimeout(task, taskTitle, 0);
    }
    
    // Runs an FTP task on the JobScheduler and waits for it to finish, 30 seconds
    // unless a positive timeout is given; throws if it times out or fails.
    private void runCommandWithTimeout(FtpTask task, String taskTitle, int timeout) throws FileTransferException {
        // The task runs on a thread started by the scheduler while this thread waits for it. The
        // task object records its own outcome for the checks below.
        Thread thread = JobScheduler.getInstance().startJob(task);
        
        try {
            // The timeout is in milliseconds for Thread.join. For example, 0 or -5 waits up to
            // 30000 ms, and 5000 waits up to 5 seconds.
            if (timeout <= 0) {
            	thread.join(30000L);
            } else {
            	thread.join(timeout);
            }
        } catch (InterruptedException e) {
        }
        // If the thread is still alive after the wait, it is interrupted and the call fails with a
        // TimeoutException cause. The interrupt only asks the thread to stop, so the task may
        // still be finishing afterwards. If this thread is interrupted while waiting, the wait
        // ends early and this check decides the outcome.
        if (thread.isAlive()) {
        	thread.interrupt();
            throw new FileTransferException(
            	new TimeoutException("Timeout trying to execute ftp " + taskTitle + " command"));
        } 
        
        // The thread has ended but the task may have failed; its stored exception is wrapped and
        // thrown so the caller sees the cause.
        if (!task.isSuccessful()) {
        	throw new FileTransferException(task.getException());
        } 
    }
}
