package diplomat.common;

public class BackupSettings implements java.io.Serializable {
}
