/*
 * An IOException that can also carry the local file it concerns. The one-argument constructor
 * leaves that file null.
 */
package diplomat.server.agent;

import java.io.File;
import java.io.IOException;

public class FtpFileException extends IOException {
    File file;

    public FtpFileException(String message) {
        this(message, null);
    }

    public FtpFileException(String message, File file) {
        super(message);
        this.file = file;
    }
}
