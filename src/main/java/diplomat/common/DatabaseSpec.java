package diplomat.common;

import diplomat.model.ConnectionConfig;
import lombok.Getter;
import lombok.Setter;

/** A storage target reached by name (cloud container, database) and the key that opens it. */
public class DatabaseSpec implements ConnectionConfig, KeySource, java.io.Serializable {
    private static final long serialVersionUID = 1L;

    @Getter
    @Setter
    private String name = "";
    /** Where the target is (its container or path). */
    @Getter
    @Setter
    private String location = "";
    @Getter
    @Setter
    private String database = "";
    /** The id of the OpenPGP secret key used with the target, or "No Key Selected". */
    @Getter
    @Setter
    private String keyId = "No Key Selected";
    /** The key named by keyId, once resolved. */
    @Setter
    private SecretKey key;

    @Override
    public String getDirectory() {
        return location;
    }

    /** The name of the key (KeySource identity). */
    @Override
    public String toString() {
        return keyId;
    }
}
