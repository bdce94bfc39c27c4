package diplomat.common;

import lombok.Getter;
import lombok.Setter;

/**
 * A request about partners: listing, searching, finding where keys are used, adding and deleting.
 */
@Getter
@Setter
public class PartnerRequest extends Request {
    private Partner partner;
    /** Partner id. */
    private String name;
    /** The field a search matches on. */
    private SearchField host;
    /** The value a search matches. */
    private String filter;
    private String certId;
    private String keyId;
    private String tag;
    private boolean replace;

    public PartnerRequest(int type) {
        super(type);
    }
}
