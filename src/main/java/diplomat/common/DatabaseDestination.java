package diplomat.common;

import diplomat.model.ConnectionConfig;
import diplomat.model.ConnectionType;
import lombok.Getter;

/** A partner endpoint that is a local or network folder. */
public class DatabaseDestination implements Transport, java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** The folder. */
    @Getter
    private FileSpecBase directorySpec = new FileSpecBase();

    @Override
    public ConnectionType getKind() {
        return ConnectionType.FILE_SYSTEM;
    }

    @Override
    public ConnectionConfig getSite() {
        return directorySpec;
    }
}
