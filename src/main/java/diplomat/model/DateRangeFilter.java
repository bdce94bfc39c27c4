package diplomat.model;

public class DateRangeFilter implements java.io.Serializable {
}
