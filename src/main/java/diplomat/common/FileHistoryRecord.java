package diplomat.common;

public class FileHistoryRecord implements java.io.Serializable {
}
