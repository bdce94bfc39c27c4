package diplomat.model;

public class CryptoConfig implements java.io.Serializable {
}
