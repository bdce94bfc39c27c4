package diplomat.common;

public abstract class ActivityFilter implements java.io.Serializable {
}
