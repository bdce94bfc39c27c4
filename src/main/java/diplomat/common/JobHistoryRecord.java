package diplomat.common;

public class JobHistoryRecord implements java.io.Serializable {
}
