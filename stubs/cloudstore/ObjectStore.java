// Stands in for the cloud storage service behind diplomat.server.cloud.CloudConnector. The code
// names no service, so this plain stand-in keeps each object as a file in one local folder (the
// one the cloud spec's target names): an object's key is its path below the folder, "/"
// separated. Writes go to a temporary name and are renamed into place; the service's SHA-256
// checksum of an object is computed from the stored bytes.
package cloudstore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class ObjectStore {
    private static final String TEMP_PREFIX = ".upload-";

    private final File folder;

    public ObjectStore(File folder) {
        this.folder = folder;
    }

    /** The folder holding the objects. */
    public File getFolder() {
        return folder;
    }

    /** Opens the store, creating its folder when it is not there. */
    public void open() throws IOException {
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create storage folder " + folder.getPath());
        }
    }

    /** The objects and folders directly below a key prefix ("" for the top). */
    public List<Entry> list(String prefix) throws IOException {
        File dir = file(prefix);
        File[] files = dir.listFiles();
        if (files == null) {
            throw new FileNotFoundException("No such folder: " + prefix);
        }
        Arrays.sort(files);
        List<Entry> result = new ArrayList<>();
        for (File f : files) {
            if (!f.getName().startsWith(TEMP_PREFIX)) {
                result.add(new Entry(f));
            }
        }
        return result;
    }

    /** The object's entry, or null when there is none. */
    public Entry stat(String key) {
        File f = file(key);
        return f.exists() ? new Entry(f) : null;
    }

    /** Copies an object to a local file; returns the object's SHA-256 checksum. */
    public byte[] get(String key, File target) throws IOException {
        File f = file(key);
        if (!f.isFile()) {
            throw new FileNotFoundException("No such object: " + key);
        }
        Files.copy(f.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return sha256(f);
    }

    /** Stores a local file as an object; returns the stored object's SHA-256 checksum. */
    public byte[] put(String key, File source, boolean overwrite) throws IOException {
        File f = file(key);
        if (f.exists() && !overwrite) {
            throw new IOException("Object exists: " + key);
        }
        File dir = f.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create folder for " + key);
        }
        File temp = new File(dir, TEMP_PREFIX + UUID.randomUUID());
        try {
            Files.copy(source.toPath(), temp.toPath());
            move(temp, f);
        } finally {
            Files.deleteIfExists(temp.toPath());
        }
        return sha256(f);
    }

    /** Renames an object. */
    public void move(String fromKey, String toKey, boolean overwrite) throws IOException {
        File from = file(fromKey);
        File to = file(toKey);
        if (!from.isFile()) {
            throw new FileNotFoundException("No such object: " + fromKey);
        }
        if (to.exists() && !overwrite) {
            throw new IOException("Object exists: " + toKey);
        }
        move(from, to);
    }

    /** Removes an object; false when there was none. */
    public boolean delete(String key) throws IOException {
        return Files.deleteIfExists(file(key).toPath());
    }

    private void move(File from, File to) throws IOException {
        try {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private File file(String key) {
        String k = key == null ? "" : key.replace('\\', '/');
        while (k.startsWith("/")) {
            k = k.substring(1);
        }
        for (String part : k.split("/")) {
            if (part.equals("..")) {
                throw new IllegalArgumentException("Key leaves the store: " + key);
            }
        }
        return k.isEmpty() ? folder : new File(folder, k);
    }

    private static byte[] sha256(File f) throws IOException {
        try (InputStream in = Files.newInputStream(f.toPath())) {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                md.update(buffer, 0, n);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /** One object or folder of the store. */
    public static class Entry {
        private final String name;
        private final boolean folder;
        private final long size;
        private final long lastModified;

        Entry(File f) {
            name = f.getName();
            folder = f.isDirectory();
            size = folder ? 0 : f.length();
            lastModified = f.lastModified();
        }

        public String getName() {
            return name;
        }

        public boolean isFolder() {
            return folder;
        }

        public long getSize() {
            return size;
        }

        /** Milliseconds since the epoch. */
        public long getLastModified() {
            return lastModified;
        }
    }
}
