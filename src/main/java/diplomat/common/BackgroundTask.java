package diplomat.common;

public abstract class BackgroundTask implements java.io.Serializable {
}
