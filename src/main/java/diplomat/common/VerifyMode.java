package diplomat.common;

/** How a transferred file is checked after the transfer: by its size or by a checksum. */
public enum VerifyMode {
    SIZE,
    HASH
}
