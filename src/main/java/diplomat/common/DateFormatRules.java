package diplomat.common;

/**
 * Rules for the dates in filename patterns: the <DATE> parameter and the date format that fills it,
 * written in SimpleDateFormat letters (y year, M month, d day, D day of year (julian), H/h/k/K hour,
 * m minute, s second), whose tokens DateTokenizer gives.
 */
public final class DateFormatRules {

    private static final String DATE_PARAM = "<DATE>";

    private DateFormatRules() {
    }

    /**
     * True when the filename holds the <DATE> parameter.
     */
    public static boolean containsDate(String filename) {
        return filename != null && filename.indexOf(DATE_PARAM) != -1;
    }

    public static boolean isYear(String token) {
        return isRunOf(token, "yY");
    }

    public static boolean isMonth(String token) {
        return isRunOf(token, "M");
    }

    public static boolean isDay(String token) {
        return isRunOf(token, "d");
    }

    public static boolean isJulian(String token) {
        return isRunOf(token, "D");
    }

    public static boolean isHour(String token) {
        return isRunOf(token, "HhkK");
    }

    public static boolean isMinute(String token) {
        return isRunOf(token, "m");
    }

    public static boolean isSecond(String token) {
        return isRunOf(token, "s");
    }

    /**
     * When the destination date is taken from the source filename, every element of the destination
     * format must be found in the source format (month and day may come from a julian day, a julian
     * day from month and day). Null when they fit, otherwise the reason.
     */
    public static String validateSourceDate(String sourceFormat, String destinationFormat) {
        if (sourceFormat == null || sourceFormat.trim().length() == 0) {
            return "When the destination date is taken from the source filename the source date format cannot be blank";
        }
        if (destinationFormat == null || destinationFormat.trim().length() == 0) {
            return null;
        }
        Elements source = new Elements(sourceFormat);
        Elements destination = new Elements(destinationFormat);
        String missing = null;
        if (destination.year && !source.year) {
            missing = "year";
        } else if (destination.month && !(source.month || source.julian)) {
            missing = "month";
        } else if (destination.day && !(source.day || source.julian)) {
            missing = "day";
        } else if (destination.julian && !(source.julian || (source.month && source.day))) {
            missing = "julian";
        } else if (destination.hour && !source.hour) {
            missing = "hour";
        } else if (destination.minute && !source.minute) {
            missing = "minute";
        } else if (destination.second && !source.second) {
            missing = "second";
        }
        if (missing != null) {
            return "Destination date format contains the " + missing
                + " element, which the source date format does not supply";
        }
        return null;
    }

    private static boolean isRunOf(String token, String letters) {
        if (token == null || token.length() == 0 || letters.indexOf(token.charAt(0)) == -1) {
            return false;
        }
        for (int i = 1; i < token.length(); i++) {
            if (token.charAt(i) != token.charAt(0)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The date elements a format contains.
     */
    private static final class Elements {
        boolean year;
        boolean month;
        boolean day;
        boolean julian;
        boolean hour;
        boolean minute;
        boolean second;

        Elements(String format) {
            DateTokenizer tokenizer = new DateTokenizer(format);
            for (String token = tokenizer.nextToken(); token != null; token = tokenizer.nextToken()) {
                year |= isYear(token);
                month |= isMonth(token);
                day |= isDay(token);
                julian |= isJulian(token);
                hour |= isHour(token);
                minute |= isMinute(token);
                second |= isSecond(token);
            }
        }
    }
}
