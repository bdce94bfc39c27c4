package diplomat.common;

public class KeyRequest implements java.io.Serializable {
}
