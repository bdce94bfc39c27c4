package diplomat.model;

public class PortSettings implements java.io.Serializable {
}
