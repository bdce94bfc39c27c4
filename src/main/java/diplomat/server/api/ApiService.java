package diplomat.server.api;

import diplomat.common.ClientConnection;

import java.util.ArrayList;
import java.util.List;

/**
 * The special and API sessions. This server offers no such sessions, so both lists are empty
 * and there is nothing to disconnect.
 */
public class ApiService
{
    private static ApiService instance = null;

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

    public List getSpecialSessions()
    {
        return new ArrayList();
    }

    public List getApiSessions()
    {
        return new ArrayList();
    }

    public void disconnectSpecialSession( ClientConnection session )
    {
    }

    public void disconnectApiSession( ClientConnection session )
    {
    }
}
