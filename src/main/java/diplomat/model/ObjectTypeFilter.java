package diplomat.model;

public class ObjectTypeFilter implements java.io.Serializable {
}
