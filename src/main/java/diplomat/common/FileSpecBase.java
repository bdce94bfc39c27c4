package diplomat.common;

public class FileSpecBase implements java.io.Serializable {
}
