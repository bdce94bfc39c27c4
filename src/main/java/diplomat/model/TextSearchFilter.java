package diplomat.model;

public class TextSearchFilter implements java.io.Serializable {
}
