package diplomat.common;

public class MailServerSettings implements java.io.Serializable {
}
