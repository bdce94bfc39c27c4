package diplomat.common;

public enum PartnerType {
}
