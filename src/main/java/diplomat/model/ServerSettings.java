package diplomat.model;

public class ServerSettings implements java.io.Serializable {
}
