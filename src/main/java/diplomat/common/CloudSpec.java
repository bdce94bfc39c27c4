package diplomat.common;

public class CloudSpec implements java.io.Serializable {
}
