package diplomat.common;

public final class KeyVersionConverter {
}
