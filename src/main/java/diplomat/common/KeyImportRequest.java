package diplomat.common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * One OpenPGP key offered to a client for import from a key file or for recovery. The server fills
 * the key's ids, name and type, and flags rows that clash with stored keys; the client may rename
 * the key, gives its passphrase (and the passphrase of the key it replaces) and may flag the row
 * to replace an existing key.
 */
public class KeyImportRequest implements java.io.Serializable {

    /** The OpenPGP key id of the master key. */
    @Getter
    private long id;
    /** The OpenPGP key ids (Long) of the subkeys. */
    @Getter
    private List<Long> additionalIds = new ArrayList<Long>();
    /** The Diplomat key id the key is imported under. */
    @Getter
    @Setter
    private String name;
    @Getter
    private boolean keyPair;
    /** The key read from the key file (or the recoverable key). */
    @Getter
    @Setter
    private PgpKey key;
    @Getter
    @Setter
    private KeyFlag keyFlag;
    /** The key's passphrase, for a key pair. */
    @Getter
    @Setter
    private char[] passphrase;
    /** The passphrase of the key pair this row replaces, needed to archive it first. */
    @Getter
    @Setter
    private char[] mode;
    /** The stored key this row replaces, if any. */
    @Setter
    private PgpKey existing;
    /** A key with the same name and type exists: the row would be skipped. */
    @Getter
    @Setter
    private boolean skipped;
    /** A key with the same name but the other type exists. */
    @Getter
    @Setter
    private boolean conflict;
    /** The key's id clashes with a stored key's: it cannot be imported. */
    @Getter
    @Setter
    private boolean rejected;

    private KeyImportRequest(PgpKey key) {
        this.key = key;
        this.id = key.getIdLong();
        this.name = key.getName();
        this.keyPair = key instanceof SecretKey;
        for (Iterator<PgpKey> it = key.getSubkeys().iterator(); it.hasNext(); ) {
            additionalIds.add(Long.valueOf(it.next().getIdLong()));
        }
    }

    /** One row for each PgpKey in the list. */
    public static ArrayList fromList(List keys) {
        ArrayList rows = new ArrayList();
        for (Iterator it = keys.iterator(); it.hasNext(); ) {
            rows.add(new KeyImportRequest((PgpKey) it.next()));
        }
        return rows;
    }
}
