package diplomat.common;

public class KeyImportRequest implements java.io.Serializable {
}
