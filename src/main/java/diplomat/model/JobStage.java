package diplomat.model;

public class JobStage implements java.io.Serializable {
}
