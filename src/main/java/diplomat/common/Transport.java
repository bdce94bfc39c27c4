package diplomat.common;

public interface Transport {
}
