package diplomat.common;

public class UserRef implements java.io.Serializable {
}
