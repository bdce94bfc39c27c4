package diplomat.server;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers shared by the server.
 */
public class IoUtil {

    private IoUtil() {
    }

    /**
     * Copies everything left in in to out; neither stream is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
    }

    /**
     * Closes c, ignoring null and any IOException, for use in finally blocks.
     */
    public static void close(Closeable c) {
        if (c == null)
            return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
