package diplomat.model;

public interface ConnectionConfig {
}
