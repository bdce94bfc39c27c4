package diplomat.common;

public final class KeyIdFormatter {
}
