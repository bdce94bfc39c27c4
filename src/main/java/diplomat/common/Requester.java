package diplomat.common;

/** Whoever asks the server for something (a client session or the server itself); toString() is its user name. */
public interface Requester {
}
