package diplomat.common;

public class KeyImport implements java.io.Serializable {
}
