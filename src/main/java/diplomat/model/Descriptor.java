package diplomat.model;

public class Descriptor implements java.io.Serializable {
}
