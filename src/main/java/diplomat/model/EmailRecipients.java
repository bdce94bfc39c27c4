package diplomat.model;

public enum EmailRecipients {
}
