package diplomat.server.db.sql;

/**
 * A value that was cut to fit its column on insert or update: the column and the value before and
 * after.
 */
public class FieldTruncation {
    private final String fieldName;
    private final String originalValue;
    private final String truncatedValue;

    public FieldTruncation(String fieldName, String originalValue, String truncatedValue) {
        this.fieldName = fieldName;
        this.originalValue = originalValue;
        this.truncatedValue = truncatedValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public String getTruncatedValue() {
        return truncatedValue;
    }
}
