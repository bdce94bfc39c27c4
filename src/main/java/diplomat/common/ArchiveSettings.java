package diplomat.common;

public class ArchiveSettings implements java.io.Serializable {
}
