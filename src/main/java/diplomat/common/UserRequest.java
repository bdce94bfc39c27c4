package diplomat.common;

public class UserRequest implements java.io.Serializable {
}
