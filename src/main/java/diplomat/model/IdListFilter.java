package diplomat.model;

public class IdListFilter implements java.io.Serializable {
}
