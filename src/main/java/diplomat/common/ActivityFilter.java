package diplomat.common;

/**
 * A criterion for listing user-activity entries; a listing keeps the entries that match all its filters.
 */
public abstract class ActivityFilter implements java.io.Serializable {

    public abstract boolean matches(UserActivity activity);

    /**
     * True when text is found in value (a null value holds nothing; null text matches anything).
     */
    protected static boolean contains(String value, String text) {
        return text == null || (value != null && value.indexOf(text) != -1);
    }
}
