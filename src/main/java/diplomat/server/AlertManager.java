package diplomat.server;

import diplomat.server.log.Logger;

/**
 * Server alerts: conditions an administrator must see, such as an object left out at load.
 */
public class AlertManager
{
    private static AlertManager instance = null;

    private AlertManager()
    {
    }

    public static synchronized AlertManager getInstance()
    {
        if ( instance == null )
        {
            instance = new AlertManager();
        }
        return instance;
    }

    /**
     * Writes the alert to the server log, with its cause when there is one.
     */
    public void addAlert( String message, Throwable cause )
    {
        Logger.error( "Alert: " + message, cause );
    }
}
