package diplomat.common;

public final class FilenameParams {
}
