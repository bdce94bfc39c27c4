package diplomat.common;

public class PgpKey implements java.io.Serializable {
}
