package diplomat.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One recoverable (deleted) SSH key offered to a client for recovery. The server fills the alias
 * and fingerprint and says whether either is taken by a live key; the client may change the
 * alias, gives the key's passphrase and may flag the row to replace an existing key.
 */
public class KeyImport implements java.io.Serializable {

    @Getter
    @Setter
    private String alias;
    @Getter
    private byte[] fingerprint;
    @Getter
    @Setter
    private char[] passphrase;
    @Getter
    @Setter
    private KeyFlag replaceFlag;
    @Getter
    @Setter
    private boolean aliasInUse;
    @Getter
    @Setter
    private boolean fingerprintInUse;

    private KeyImport(SshKey key) {
        this.alias = key.getAlias();
        this.fingerprint = key.getFingerprint();
    }

    /** One row for each SshKey in the list. */
    public static ArrayList fromKeys(List keys) {
        ArrayList rows = new ArrayList();
        for (Iterator it = keys.iterator(); it.hasNext(); ) {
            rows.add(new KeyImport((SshKey) it.next()));
        }
        return rows;
    }
}
