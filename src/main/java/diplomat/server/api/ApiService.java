package diplomat.server.api;

import diplomat.common.ClientConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * The special and API sessions. This server offers no such sessions, so both lists are empty;
 * disconnecting removes a session from them.
 */
public class ApiService
{
    private static ApiService instance = null;

    private final List specialSessions = new ArrayList();
    private final List apiSessions = new ArrayList();

    private ApiService()
    {
    }

    public static synchronized ApiService getInstance()
    {
        if ( instance == null )
        {
            instance = new ApiService();
        }
        return instance;
    }

    public synchronized List getSpecialSessions()
    {
        return new ArrayList( specialSessions );
    }

    public synchronized List getApiSessions()
    {
        return new ArrayList( apiSessions );
    }

    public synchronized void disconnectSpecialSession( ClientConnection session )
    {
        specialSessions.remove( session );
    }

    public synchronized void disconnectApiSession( ClientConnection session )
    {
        apiSessions.remove( session );
    }
}
