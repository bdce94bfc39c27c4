package diplomat.model;

public class FilenameFilter implements java.io.Serializable {
}
