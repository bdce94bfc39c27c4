package diplomat.model;

public enum DeliveryType {
}
