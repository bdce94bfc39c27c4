package diplomat.model;

import diplomat.common.AuditRecord;

/**
 * Keeps the job audit records of the listed transactions; the entries "<All Inbound>" and
 * "<All Outbound>" stand for every transaction of that direction.
 */
public class IdListFilter extends TransactionFilter {

    private final Object[] ids;

    public IdListFilter(Object[] ids) {
        this.ids = ids;
    }

    public Object[] getIds() {
        return ids;
    }

    @Override
    public boolean matches(AuditRecord record) {
        for (Object id : ids) {
            String s = id.toString();
            if (s.equals("<All Inbound>")) {
                if (record.getTransactionType() == Direction.INBOUND) {
                    return true;
                }
            } else if (s.equals("<All Outbound>")) {
                if (record.getTransactionType() == Direction.OUTBOUND) {
                    return true;
                }
            } else if (s.equals(record.getTransactionId())) {
                return true;
            }
        }
        return false;
    }
}
