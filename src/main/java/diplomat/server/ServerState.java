package diplomat.server;

import diplomat.common.DatabaseType;
import diplomat.server.db.sql.SqlSession;
import diplomat.server.log.Logger;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * The server's persistent state as a whole, flushed to disk before the datastore is merged or
 * backed up.
 */
public class ServerState
{
    private static ServerState instance = null;

    private ServerState()
    {
    }

    public static synchronized ServerState getInstance()
    {
        if ( instance == null )
        {
            instance = new ServerState();
        }
        return instance;
    }

    /**
     * Writes every page the datastore holds in memory to its files (a Derby checkpoint). A
     * failure is logged: the state on disk is then only as fresh as Derby left it.
     */
    public void flush()
    {
        SqlSession session = null;
        try
        {
            session = new SqlSession( DatabaseType.JDB, "jdbc:derby:diplomatDb", "diplomat", new char[0] );
            CallableStatement call = session.getConnection().prepareCall( "CALL SYSCS_UTIL.SYSCS_CHECKPOINT_DATABASE()" );
            call.execute();
            call.close();
            session.commit();
        }
        catch ( SQLException e )
        {
            if ( session != null )
            {
                session.rollback();
            }
            Logger.error( "Error flushing the server state", e );
        }
    }
}
