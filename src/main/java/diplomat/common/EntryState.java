package diplomat.common;

/**
 * Whether a file entry of a job history record is still being processed (ACTIVE) or done (COMPLETE).
 */
public class EntryState implements java.io.Serializable {

    public static final EntryState ACTIVE = new EntryState("ACTIVE");
    public static final EntryState COMPLETE = new EntryState("COMPLETE");

    private static final EntryState[] VALUES = { ACTIVE, COMPLETE };

    private final String name;

    private EntryState(String name) {
        this.name = name;
    }

    public EntryState(EntryState state) {
        this.name = state.name;
    }

    /**
     * A new state of the given name, as toString gives it.
     */
    public static EntryState fromString(String value) {
        if (value == null) {
            return null;
        }
        for (EntryState state : VALUES) {
            if (state.name.equalsIgnoreCase(value.trim())) {
                return new EntryState(state);
            }
        }
        throw new IllegalArgumentException("Unknown entry state: " + value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EntryState && ((EntryState) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
