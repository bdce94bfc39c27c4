package diplomat.model;

public class UserIdFilter implements java.io.Serializable {
}
