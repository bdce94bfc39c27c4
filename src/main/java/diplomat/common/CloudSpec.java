package diplomat.common;

import diplomat.model.ConnectionConfig;
import diplomat.model.ConnectionType;
import lombok.Getter;
import lombok.Setter;

/** A partner endpoint in cloud storage: the target and how uploads are made and checked. */
public class CloudSpec implements Transport, java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private DatabaseSpec target = new DatabaseSpec();
    @Getter
    @Setter
    private VerifyMode verifyMode = VerifyMode.SIZE;
    /** True when uploads go to a temporary name first and are renamed when complete. */
    @Getter
    @Setter
    private boolean useTempFile;
    @Getter
    @Setter
    private String tempPrefix = "";
    @Getter
    @Setter
    private String tempSuffix = ".tmp";

    @Override
    public ConnectionType getKind() {
        return ConnectionType.CLOUD;
    }

    @Override
    public ConnectionConfig getSite() {
        return target;
    }

    /** The storage target (a DatabaseSpec). */
    public ConnectionConfig getTarget() {
        return target;
    }
}
