package diplomat.common;

public class SshKeyRequest implements java.io.Serializable {
}
