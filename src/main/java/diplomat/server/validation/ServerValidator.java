/*
 * Checks the settings of one transport against the side it serves and returns an error message, or
 * null when they pass. The branch is picked by the transport's runtime type, first match wins:
 * sender and recipient email addresses, a local directory, an FTP or SFTP server with active-mode
 * port settings from ConfigManager.getInstance(), or an HTTP server address. Only the FTP branch
 * returns at its first failing check; the others keep the message in error and return it at the
 * end.
 */
package diplomat.server.validation;

import diplomat.common.FileSpecBase;
import diplomat.common.DestinationType;
import diplomat.common.FtpSpec;
import diplomat.common.Fingerprints;
import diplomat.common.FtpTransport;
import diplomat.common.PortRange;
import diplomat.model.ConnectionType;
import diplomat.common.Transport;
import diplomat.common.DatabaseDestination;
import diplomat.common.FtpDestination;
import diplomat.common.HttpTransport;
import diplomat.server.managers.ConfigManager;

import java.util.Iterator;
import java.util.List;

class ServerValidator {
    private Transport server;
    private DestinationType side; // SOURCE or DESTINATION
    
    public ServerValidator(Transport server, DestinationType side) {
        this.server = server;
        this.side = side;
    }
    public String validate() {
        String error = null;
        if (server instanceof FtpSpec) {
            FtpSpec emailSpec = (FtpSpec) server;
            error = null;
            if (side == DestinationType.DESTINATION) {
                List destinationAddresses = emailSpec.getRecipientAddresses();
                // The first recipient must be non-blank; later blank entries are allowed and
                // skipped by the loop below.
                if (destinationAddresses.size() == 0 || ((String) destinationAddresses.get(0)).length() <= 0) {
                    error = "Destination Email Address field must not be blank";
                }
                if (error == null) {
                    for (Iterator i = destinationAddresses.iterator(); i.hasNext();) {
                        String address = (String) i.next();
                        if (address.length() > 0) {
                            // validateEmailAddress returns non-null for a bad address; the loop
                            // keeps going, but every failure sets the same message.
                            if (Fingerprints.validateEmailAddress(address) != null)
                                error = "Destination Address field must be a valid email address";
                        }
                    }
                }
            } else {
                String senderAddress = emailSpec.getSenderAddress();
                if (senderAddress.length() <= 0) {
                    error = "Source Email Address field must not be blank";
                }
                if (error == null) {
                    // The literal <ANY>, compared after trimming, is accepted in place of an
                    // address.
                    if (!senderAddress.trim().equals("<ANY>")
                            && Fingerprints.validateEmailAddress(senderAddress) != null) {
                        error = "Source Email Address field must be blank or a valid email address";
                    }
                }
            }
        } else if (server instanceof DatabaseDestination) {
            DatabaseDestination dbServer = (DatabaseDestination) server;
            String localName = dbServer.getDirectorySpec().getDirectory();
            // Only an empty directory string fails; the name is not otherwise checked.
            if (!(localName.length() > 0)) {
                error = "Local network directory cannot be blank";
            }
        } else if (server instanceof FtpTransport) {
            FtpTransport ftpTransport = (FtpTransport) server;
            FileSpecBase fileSpec = ftpTransport.getFtpSpec();
            ConnectionType protocol = ftpTransport.getConnectionType();
            // Checks run in a fixed order and return the first failure: address and username, then
            // password rules by protocol, then directory support, then active-mode ports.
            if (fileSpec.getAddress().length() <= 0
                    || fileSpec.getUsername().length() <= 0) {
                return "Address, port and username for FTP server must all be supplied"; 
            } 
            // Only SFTP may leave the password empty, and then only with an SSH key set.
            if (protocol != ConnectionType.SFTP
                    && fileSpec.getPassword().length <= 0) {
                return "Password for FTP server must be supplied";
            }
            if (protocol == ConnectionType.SFTP
                    && fileSpec.getPassword().length <= 0
                    && fileSpec.getSshKey() == null) {
                return "Password or SSH Key for SFTP server must be supplied";
            }
            if (!fileSpec.getServerType().supportsDirectories()
                    && fileSpec.getDirectory().length() > 0) {
                return "Directory cannot be specified with " + fileSpec.getServerType().toString() + " server";
            }
            // Port settings matter only for a protocol that opens data ports and only in active
            // mode, that is, when passive is off.
            if (protocol.usesDataPorts() 
                    && !fileSpec.isPassive()) {
                PortRange portRange = ConfigManager.getInstance().getPortRange();
                // Unless any port is allowed, both ends must be non-negative and in order; for
                // example start 2000 and end 1999 fails with the end-before-start message.
                if (!portRange.isAnyPort()) {
                    if (portRange.getStartPort() < 0) {
                        return "Start port must be a positive integer";
                    } else if (portRange.getEndPort() < 0) {
                        return "End port must be a positive integer";
                    } else if (portRange.getEndPort() < portRange.getStartPort()) {
                        return "End port cannot be less than start port";
                    }
                }
                // When the active address is not picked automatically, the configured one must
                // pass the IP address check.
                if (!portRange.isAutoActiveAddress()) {
                    if (!Fingerprints.isValidIpAddress(portRange.getActiveAddress())) {
                        return "Active IP address is not valid";
                    }
                }
            }
        } else if (server instanceof HttpTransport) {
            HttpTransport httpTransport = (HttpTransport) server;
            // The HTTP spec is cast to FtpDestination to reach its server address, and only that
            // address being non-empty is checked.
            FtpDestination httpSpec = (FtpDestination) httpTransport.getHttpSpec();
            if (!(httpSpec.getServerAddress().length() > 0)) {
                error = "Address and port for HTTP server must both be supplied";
            }
        }
        return error;
    }
}
