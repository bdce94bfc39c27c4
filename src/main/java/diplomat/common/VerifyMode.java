package diplomat.common;

public enum VerifyMode {
}
