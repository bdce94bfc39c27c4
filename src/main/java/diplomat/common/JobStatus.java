package diplomat.common;

public class JobStatus implements java.io.Serializable {
}
