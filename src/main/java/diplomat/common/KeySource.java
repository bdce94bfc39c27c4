package diplomat.common;

public interface KeySource {
}
