package diplomat.server.managers;

import diplomat.common.ServerException;
import diplomat.server.db.audit.AuditStore;
import diplomat.server.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread that reads the audit records or user activities matching a list of filters from the
 * audit store; the result (or only its count) is then polled with getResult and getError.
 */
public class FilteredListTask extends Thread {
    private final boolean auditRecords;
    private final AuditStore auditDb;
    private final List filterValues;
    private final boolean countOnly;

    // Set once, at the end of run; null until then.
    private volatile List result = null;
    private volatile ServerException error = null;

    /**
     * auditRecords true lists job audit records (filters are TransactionFilters), false lists
     * user activities (filters are ActivityFilters). A null filter list matches everything.
     * With countOnly the result holds a single Integer, the number of matching entries.
     */
    public FilteredListTask(boolean auditRecords, AuditStore auditDb, List filterValues,
            boolean countOnly) {
        super("Filtered List");
        setDaemon(true);
        this.auditRecords = auditRecords;
        this.auditDb = auditDb;
        this.filterValues = filterValues == null ? new ArrayList() : filterValues;
        this.countOnly = countOnly;
    }

    @Override
    public void run() {
        try {
            // Listings read the live tables only; archived entries stay out of them.
            List list = auditRecords ? auditDb.getTransactions(filterValues, false)
                    : auditDb.getUserActivities(filterValues, false);
            List out = new ArrayList();
            if (countOnly) {
                out.add(Integer.valueOf(list.size()));
            } else {
                out.addAll(list);
            }
            result = out;
        } catch (ServerException e) {
            error = e;
        } catch (RuntimeException e) {
            Logger.error("Error creating filtered list", e);
            error = new ServerException("Error creating filtered list", e);
        }
    }

    /**
     * The list read, or null while the task is running or when it failed.
     */
    public List getResult() {
        return result;
    }

    /**
     * The error that ended the task, or null.
     */
    public ServerException getError() {
        return error;
    }
}
