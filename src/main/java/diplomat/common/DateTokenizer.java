package diplomat.common;

/**
 * Splits a date format (SimpleDateFormat letters, e.g. "yyyyMMdd-HHmm") into its tokens: each run of
 * one repeated letter ("yyyy", "MM"), each quoted literal ('T') and each other character.
 */
public class DateTokenizer implements java.io.Serializable {

    private final String format;
    private int position;

    public DateTokenizer(String format) {
        this.format = format == null ? "" : format;
    }

    /**
     * The next token, or null when the format is used up.
     */
    public String nextToken() {
        if (position >= format.length()) {
            return null;
        }
        int start = position;
        char c = format.charAt(position++);
        if (c == '\'') {
            while (position < format.length() && format.charAt(position++) != '\'') {
                // skip the quoted literal up to its closing quote
            }
        } else if (Character.isLetter(c)) {
            while (position < format.length() && format.charAt(position) == c) {
                position++;
            }
        }
        return format.substring(start, position);
    }
}
