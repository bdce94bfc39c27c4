package diplomat.common;

/** Which side of a transaction an endpoint serves: where files are picked up or where they go. */
public enum DestinationType {
    SOURCE,
    DESTINATION
}
