package diplomat.common;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A date pattern (SimpleDateFormat syntax) that formats and parses dates; safe to share between
 * threads, so callers keep one static instance per pattern.
 */
public class DateFormatter implements java.io.Serializable {
    /**
     * US symbols keep stored and HTTP dates independent of the host's locale (English month and
     * day names, ASCII digits).
     */
    private final SimpleDateFormat format;

    public DateFormatter(String pattern) {
        format = new SimpleDateFormat(pattern, Locale.US);
    }

    public synchronized String format(Date date) {
        return format.format(date);
    }

    public synchronized Date parse(String text) throws ParseException {
        return format.parse(text);
    }

    /**
     * Parses from pos onwards; returns null, leaving the error index in pos, when the text does not
     * match.
     */
    public synchronized Date parse(String text, ParsePosition pos) {
        return format.parse(text, pos);
    }
}
