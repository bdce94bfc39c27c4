package diplomat.common;

public class RemoteFileSystemRequest implements java.io.Serializable {
}
