package diplomat.common;

public class JobSuspension implements java.io.Serializable {
}
