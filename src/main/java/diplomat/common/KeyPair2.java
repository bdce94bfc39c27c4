package diplomat.common;

public class KeyPair2 implements java.io.Serializable {
}
