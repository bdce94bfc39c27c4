package diplomat.model;

public class KeyDefaults implements java.io.Serializable {
}
