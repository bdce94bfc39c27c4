package diplomat.common;

import lombok.Getter;
import lombok.Setter;

import java.util.List;

/**
 * A request about the audit trail: filtered listings of audit and activity records, and archiving.
 */
@Getter
@Setter
public class AuditTrailRequest extends Request {
    /** Id of a filtered listing started earlier, to poll for its result. */
    private String listId;
    /** Filter values for an audit-record listing. */
    private List records;
    /** Filter values for a user-activity listing. */
    private List activityRecords;

    public AuditTrailRequest(int type) {
        super(type);
    }
}
