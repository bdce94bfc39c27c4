package diplomat.common;

public enum EncryptionType {
}
