package diplomat.common;

/**
 * Formats numbers as text: OpenPGP key ids and byte strings in hexadecimal, sequence numbers and
 * ids padded to a fixed width.
 */
public final class KeyIdFormatter {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private KeyIdFormatter() {
    }

    /**
     * An OpenPGP key id as "0x" and 16 upper-case hex digits, e.g. 0x00000000DEADBEEF.
     */
    public static String format(long keyId) {
        return "0x" + formatNumber(keyId, 16, true, true).toUpperCase();
    }

    /**
     * Same as formatNumber.
     */
    public static String format(long value, int width, boolean hex, boolean zeroPad) {
        return formatNumber(value, width, hex, zeroPad);
    }

    /**
     * The value in decimal (or hex, unsigned), right-aligned to at least width characters with
     * zeros (or spaces); e.g. (58, 6, false, true) gives "000058". Longer values are not cut.
     */
    public static String formatNumber(long value, int width, boolean hex, boolean zeroPad) {
        String digits = hex ? Long.toHexString(value) : Long.toString(Math.abs(value));
        boolean negative = !hex && value < 0;
        StringBuilder sb = new StringBuilder();
        int pad = width - digits.length() - (negative ? 1 : 0);
        if (!zeroPad) {
            for (int i = 0; i < pad; i++) {
                sb.append(' ');
            }
        }
        if (negative) {
            sb.append('-');
        }
        if (zeroPad) {
            for (int i = 0; i < pad; i++) {
                sb.append('0');
            }
        }
        return sb.append(digits).toString();
    }

    /**
     * The bytes as lower-case hex digits, two per byte, e.g. {0x0f, 0xa0} gives "0fa0".
     */
    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        }
        return sb.toString();
    }
}
