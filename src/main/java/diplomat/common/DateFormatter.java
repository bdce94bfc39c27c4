package diplomat.common;

public class DateFormatter implements java.io.Serializable {
}
