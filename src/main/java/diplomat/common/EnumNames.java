package diplomat.common;

/**
 * Finds the constant of an enum by its name (as toString gives it), ignoring case and surrounding
 * blanks: the fromString of the enums.
 */
public final class EnumNames {

    private EnumNames() {
    }

    /**
     * The constant of the given name; null for an unknown or null name.
     */
    public static <E extends Enum<E>> E find(Class<E> type, String name) {
        if (name != null) {
            for (E constant : type.getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(name.trim())) {
                    return constant;
                }
            }
        }
        return null;
    }

    /**
     * The constant of the given name; null for null, and IllegalArgumentException for an unknown name.
     */
    public static <E extends Enum<E>> E parse(Class<E> type, String name) {
        E constant = find(type, name);
        if (constant == null && name != null) {
            throw new IllegalArgumentException("Unknown " + type.getSimpleName() + ": " + name);
        }
        return constant;
    }
}
