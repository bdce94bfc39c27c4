package diplomat.common;

public class SshKey implements java.io.Serializable {
}
