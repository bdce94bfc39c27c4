package diplomat.common;

public interface ConnectionSpec {
}
