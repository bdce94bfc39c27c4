package diplomat.common;

public class EmptyResponse implements java.io.Serializable {
}
