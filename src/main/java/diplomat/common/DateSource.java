package diplomat.common;

public enum DateSource {
}
