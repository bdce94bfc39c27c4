package diplomat.model;

import diplomat.common.AuditRecord;

/**
 * Keeps the job audit records where the text is found in the transaction id or type, the status,
 * the source or destination partner id, the pre- or post-transfer command or the client/server type.
 */
public class TextSearchFilter extends TransactionFilter {

    private final String searchText;

    public TextSearchFilter(String searchText) {
        this.searchText = searchText;
    }

    public String getSearchText() {
        return searchText;
    }

    @Override
    public boolean matches(AuditRecord record) {
        return contains(record.getTransactionId(), searchText)
            || contains(record.getTransactionType(), searchText)
            || contains(record.getStatus(), searchText)
            || contains(record.getSourcePartnerId(), searchText)
            || contains(record.getDestPartnerId(), searchText)
            || contains(record.getPreCommand(), searchText)
            || contains(record.getPostCommand(), searchText)
            || (record.getClientServerType() != null
                && contains(record.getClientServerType().getName(), searchText));
    }
}
