/*
 * Checks that a second job history database instance, opened over the same JDB settings while the
 * started server holds its own, refuses each write the test tries with ServerException and still
 * reads the row stored through the server's manager.
 */
package diplomat.server.db.jobHistory;

import diplomat.common.DatabaseType;
import diplomat.common.DbSettings;
import diplomat.common.JobHistoryRecord;
import diplomat.common.ServerException;
import diplomat.server.StartedServer;
import diplomat.server.db.jobHistory.derby.DerbyJobHistoryDb;
import diplomat.server.job.JobHistoryManager;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The job history database, opened beside the started server's own.
 */
class JobHistoryDbTest
{
    @Test
    void readOnlyInstanceChangesNothing() throws Exception
    {
        // The shared server must be up before the manager can store the record.
        StartedServer.get();
        JobHistoryRecord record = new JobHistoryRecord();
        record.setTransactionId( "readOnlyTx" );
        JobHistoryManager.getInstance().insert( record );

        // The test expects every writing call on this instance to fail, even setVersion with the
        // version it already has.
        DerbyJobHistoryDb readOnly = new DerbyJobHistoryDb( true, false );
        readOnly.initialize( new DbSettings( DatabaseType.JDB ) );
        assertThrows( ServerException.class, () -> readOnly.deleteTransaction( "readOnlyTx" ) );
        assertThrows( ServerException.class, () -> readOnly.deleteInProcess( record ) );
        assertThrows( ServerException.class, () -> readOnly.setVersion( readOnly.getVersion() ) );
        assertEquals( 1, readOnly.getTransactions( "readOnlyTx" ).size() );
    }
}
