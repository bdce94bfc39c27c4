package diplomat.common;

public class SequenceSpec implements java.io.Serializable {
}
