package diplomat.common;

/**
 * Maps the record version of an OpenPGP key stored by an older release to the current one.
 */
public final class KeyVersionConverter {

    /** The version of keys stored in the current (V4.0) format. */
    private static final int CURRENT_VERSION = 4;

    private KeyVersionConverter() {
    }

    /**
     * Every legacy version (below 4) becomes the current version; current ones are kept.
     */
    public static int convert(int version) {
        return version < CURRENT_VERSION ? CURRENT_VERSION : version;
    }
}
