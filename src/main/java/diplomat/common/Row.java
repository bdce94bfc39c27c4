package diplomat.common;

public class Row implements java.io.Serializable {
}
