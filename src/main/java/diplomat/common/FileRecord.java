package diplomat.common;

public class FileRecord implements java.io.Serializable {
}
