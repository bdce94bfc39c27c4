package diplomat.model;

public class FileCompletionStatus implements java.io.Serializable {
}
