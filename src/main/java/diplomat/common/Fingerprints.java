package diplomat.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Static helpers: key fingerprints and file digests, filename parts, address checks and backup
 * file names.
 */
public final class Fingerprints {

    private static final Pattern EMAIL = Pattern.compile(
        "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*"
        + "@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)+");

    private Fingerprints() {
    }

    /**
     * A fingerprint as colon-separated lower-case hex bytes, e.g. "3f:a0:..:9c".
     */
    public static String format(byte[] fingerprint) {
        if (fingerprint == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fingerprint.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02x", fingerprint[i] & 0xff));
        }
        return sb.toString();
    }

    /**
     * Feeds the whole content of the file into the digest.
     */
    public static void update(File file, MessageDigest digest) throws IOException {
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            while ((n = in.read(buffer)) != -1) {
                digest.update(buffer, 0, n);
            }
        }
    }

    /**
     * The directory part of a path: everything before the last '/' or '\', or "" when there is none.
     */
    public static String getDirectoryPart(String path) {
        int i = lastSeparator(path);
        return i < 0 ? "" : path.substring(0, i);
    }

    /**
     * The file name part of a path: everything after the last '/' or '\'.
     */
    public static String getFileNamePart(String path) {
        return path.substring(lastSeparator(path) + 1);
    }

    private static int lastSeparator(String path) {
        return Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
    }

    /**
     * Null when the address is a valid e-mail address (local-part@domain), otherwise the reason.
     */
    public static String validateEmailAddress(String address) {
        if (address == null || address.trim().length() == 0) {
            return "Email address is blank";
        }
        if (!EMAIL.matcher(address.trim()).matches()) {
            return "Invalid email address: " + address;
        }
        return null;
    }

    /**
     * True for a dotted IPv4 address of four numbers from 0 to 255, e.g. 192.168.0.1.
     */
    public static boolean isValidIpAddress(String address) {
        if (address == null) {
            return false;
        }
        String[] parts = address.trim().split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (part.length() == 0 || part.length() > 3 || !part.chars().allMatch(Character::isDigit)) {
                return false;
            }
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }

    /**
     * A backup file name such as "DiplomatBackup_Full_20240131_235959.bak" ("Partial" for a backup
     * of chosen transactions); without the timestamp when timestamped is false.
     */
    public static String createBackupFileName(boolean timestamped, boolean full) {
        StringBuilder sb = new StringBuilder("DiplomatBackup_").append(full ? "Full" : "Partial");
        if (timestamped) {
            sb.append('_').append(new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()));
        }
        return sb.append(".bak").toString();
    }
}
