package diplomat.server;

import diplomat.common.Partner;
import diplomat.common.SecretKey;
import diplomat.common.errors.KeyCreationException;
import diplomat.server.log.Logger;
import diplomat.server.store.MailStore;
import diplomat.server.store.StoreFactory;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Stream, file and path helpers shared by the server, and the server's one OpenPGP store (the
 * OpenPGP key store and engine).
 */
public class IoUtil {

    private static MailStore store = null;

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

    /**
     * The server's OpenPGP store; StoreFactory makes a new one on each call, so one is kept here.
     */
    public static synchronized MailStore getMailStore() {
        if (store == null)
            store = StoreFactory.createStore();
        return store;
    }

    /** The OpenPGP store that runs a job's encryption and signing. */
    public static MailStore getStore() {
        return getMailStore();
    }

    /** The OpenPGP store whose getName() is the security provider's name. */
    public static MailStore getSecurityProvider() {
        return getMailStore();
    }

    /**
     * Refuses to save a changed key pair unless the change was made to the stored version.
     */
    public static void saveKeyFile(SecretKey newKey, SecretKey current) throws KeyCreationException {
        VersionChecker.check(current, newKey);
    }

    /**
     * Refuses a partner change that was not made to the stored version, and logs the change.
     */
    public static void recordChange(Partner existing, Partner changed) throws KeyCreationException {
        VersionChecker.check(existing, changed);
        Logger.info("Partner " + existing.getId() + " changed by " + changed.getLastUser());
    }

    /**
     * Adds a line to a message that may still be null.
     */
    public static String appendMessage(String message, String line) {
        return (message == null) ? line : message + "\n" + line;
    }

    /**
     * Moves a directory with everything in it, copying when a rename is not possible.
     */
    public static void moveDirectory(File from, File to) throws IOException {
        try {
            Files.move(from.toPath(), to.toPath());
            return;
        } catch (IOException e) {
            // Another file system: copy, then delete.
        }
        Path source = from.toPath();
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths::iterator)
                Files.copy(path, to.toPath().resolve(source.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
        }
        try (Stream<Path> paths = Files.walk(source)) {
            for (Path path : (Iterable<Path>) paths.sorted((a, b) -> b.compareTo(a))::iterator)
                Files.delete(path);
        }
    }

    /**
     * A remote path with forward slashes only and no doubled slashes.
     */
    public static String normalizePath(String path) {
        return path.replace('\\', '/').replaceAll("/{2,}", "/");
    }

    /**
     * URL-encodes each segment of a path, keeping its slashes.
     */
    public static String encodePath(String path) {
        StringBuilder encoded = new StringBuilder();
        for (String segment : path.split("/", -1)) {
            if (encoded.length() > 0 || path.startsWith("/"))
                encoded.append('/');
            encoded.append(URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return path.startsWith("/") ? encoded.substring(1) : encoded.toString();
    }

    /**
     * Whether a TCP connection to host and port opens within five seconds.
     */
    public static boolean isReachable(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 5000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
