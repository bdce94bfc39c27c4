package diplomat.common;

import java.util.regex.Pattern;

/**
 * Recognises the sequence parameters of filename patterns: <SEQ> in source names, and in
 * destination names the substitutions <SEQ>, <LL...> and <R...>.
 */
public final class FilenameParams {

    private static final String SEQUENCE = "<SEQ>";
    private static final Pattern SUBSTITUTION = Pattern.compile("<SEQ>|<LL[^<>]*>|<R[^<>]*>");

    private FilenameParams() {
    }

    public static boolean containsSequence(String filename) {
        return filename != null && filename.indexOf(SEQUENCE) != -1;
    }

    public static boolean containsSubstitution(String filename) {
        return filename != null && SUBSTITUTION.matcher(filename).find();
    }
}
