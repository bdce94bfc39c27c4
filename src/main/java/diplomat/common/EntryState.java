package diplomat.common;

/**
 * Whether a file entry of a job history record is still being processed (ACTIVE) or done (COMPLETE).
 */
public class EntryState extends NamedConstant {

    public static final EntryState ACTIVE = new EntryState("ACTIVE");
    public static final EntryState COMPLETE = new EntryState("COMPLETE");

    private static final EntryState[] VALUES = { ACTIVE, COMPLETE };

    private EntryState(String name) {
        super(name);
    }

    public EntryState(EntryState state) {
        super(state.name);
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
}
