package diplomat.common;

public class UserActivity implements java.io.Serializable {
}
