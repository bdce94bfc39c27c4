package diplomat.model;

public class FileSpec implements java.io.Serializable {
}
