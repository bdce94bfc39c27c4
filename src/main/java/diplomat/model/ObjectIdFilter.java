package diplomat.model;

public class ObjectIdFilter implements java.io.Serializable {
}
