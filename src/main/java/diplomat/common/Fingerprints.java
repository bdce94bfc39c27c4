package diplomat.common;

public final class Fingerprints {
}
