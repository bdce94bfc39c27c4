package diplomat.model;

public class TimeRangeFilter implements java.io.Serializable {
}
