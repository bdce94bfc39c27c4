package diplomat.model;

/** Describes the work a job context carries; no member is used. */
public class Descriptor implements java.io.Serializable {
    private static final long serialVersionUID = 1L;
}
