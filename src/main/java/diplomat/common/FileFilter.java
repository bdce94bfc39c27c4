package diplomat.common;

public class FileFilter implements java.io.Serializable {
}
