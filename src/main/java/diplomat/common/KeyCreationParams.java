package diplomat.common;

public class KeyCreationParams implements java.io.Serializable {
}
