package diplomat.common;

import lombok.Getter;
import lombok.Setter;

/** A stored user account; its id is a number assigned by the datastore when it is first stored. */
public class UserRef extends CertificateInfo {

    @Getter
    @Setter
    private String name;
    @Getter
    @Setter
    private String passwordHash;
    @Getter
    @Setter
    private boolean locked;

    public UserRef() {
        super(RecordType.USER);
    }

    public boolean isIdAssigned() {
        return getId() != null && getId().trim().length() > 0;
    }
}
