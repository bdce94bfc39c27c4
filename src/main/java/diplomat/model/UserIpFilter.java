package diplomat.model;

public class UserIpFilter implements java.io.Serializable {
}
