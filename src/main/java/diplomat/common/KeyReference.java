package diplomat.common;

public class KeyReference implements java.io.Serializable {
}
