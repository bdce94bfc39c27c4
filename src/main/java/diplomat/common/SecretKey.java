package diplomat.common;

public class SecretKey implements java.io.Serializable {
}
