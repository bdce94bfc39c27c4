package diplomat.common;

public interface Requester {
}
