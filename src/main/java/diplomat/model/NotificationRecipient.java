package diplomat.model;

public class NotificationRecipient implements java.io.Serializable {
}
