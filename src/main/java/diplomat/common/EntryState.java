package diplomat.common;

public class EntryState implements java.io.Serializable {
}
