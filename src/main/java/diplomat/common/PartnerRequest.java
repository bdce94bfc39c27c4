package diplomat.common;

public class PartnerRequest implements java.io.Serializable {
}
