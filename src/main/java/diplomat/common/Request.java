package diplomat.common;

public interface Request extends java.io.Serializable {
}
