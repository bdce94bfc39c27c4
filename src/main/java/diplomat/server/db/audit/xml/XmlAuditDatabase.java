package diplomat.server.db.audit.xml;

import diplomat.common.AuditDbType;
import diplomat.common.AuditRecord;
import diplomat.common.DbSettings;
import diplomat.common.ServerException;
import diplomat.common.UserActivity;
import diplomat.server.db.audit.AuditStore;
import diplomat.server.job.Transaction;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Audit store kept in XML files under the audit folder.
 */
public class XmlAuditDatabase extends AuditStore
{
    private final File xmlDir;

    public XmlAuditDatabase(File xmlDir)
    {
        this.xmlDir = xmlDir;
    }

    @Override
    public AuditDbType getStorageType()
    {
        return AuditDbType.XML;
    }

    @Override
    public String getVersion()
    {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void initialize(DbSettings settings) throws ServerException
    {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void executeScript(String version) throws ServerException
    {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void release()
    {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void archiveRecords(List ids) throws ServerException
    {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public List getRecordsBefore(Date date) throws ServerException
    {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public List getTransactions(List filters, boolean includeArchive) throws ServerException
    {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public int getJobAuditCount() throws ServerException
    {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public int getJobAuditArchiveCount() throws ServerException
    {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public Date getJobAuditDate() throws ServerException
    {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public Date getJobAuditArchiveDate() throws ServerException
    {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public Date getFileAuditArchiveDate() throws ServerException
    {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void archiveTransactionData(AuditRecord record, Transaction transaction)
            throws ServerException
    {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public AuditRecord getTransaction(String id) throws ServerException
    {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void archiveTransaction(AuditRecord record) throws ServerException
    {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public void archiveUserActivities(List sequenceNumbers) throws ServerException
    {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public List getUserActivitiesBefore(Date date) throws ServerException
    {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public List getUserActivities(List filters, boolean includeArchive) throws ServerException
    {
        throw new UnsupportedOperationException("pending");
    }

    @Override
    public boolean addUserActivity(UserActivity activity) throws ServerException
    {
        throw new UnsupportedOperationException("pending");
    }
}
