package diplomat.common;

public class PagingConfig implements java.io.Serializable {
}
