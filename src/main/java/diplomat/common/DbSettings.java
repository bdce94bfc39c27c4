package diplomat.common;

public class DbSettings implements java.io.Serializable {
}
