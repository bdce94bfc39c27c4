package diplomat.common;

/** Endpoint settings that name a key used to authenticate; toString() gives the key's name. */
public interface KeySource {
}
