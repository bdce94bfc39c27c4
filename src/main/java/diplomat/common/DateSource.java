package diplomat.common;

/** Where the date put into a destination filename comes from. */
public enum DateSource {
    CURRENT_DATE("Current Date"),
    SOURCE_DATE("Source Filename Date"),
    SOURCE_MODIFY_DATE("Source Modified Date");

    private final String label;

    DateSource(String label) {
        this.label = label;
    }

    /** True when the date is taken from the source file (its name or its modification date). */
    public boolean isSourceBased() {
        return this == SOURCE_DATE || this == SOURCE_MODIFY_DATE;
    }

    /** The stored form of the value (the constant's name). */
    public String getType() {
        return name();
    }

    @Override
    public String toString() {
        return label;
    }
}
