package diplomat.model;

import diplomat.common.AuditRecord;

/**
 * A criterion for listing job audit records; a listing keeps the records that match all its filters.
 */
public abstract class TransactionFilter implements java.io.Serializable {

    public abstract boolean matches(AuditRecord record);

    /**
     * True when text is found in the value's text (a null value holds nothing; null text matches anything).
     */
    protected static boolean contains(Object value, String text) {
        return text == null || (value != null && value.toString().indexOf(text) != -1);
    }
}
