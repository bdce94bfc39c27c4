/*
 * Reads or writes one server configuration setting. Dispatch is two-level: the request type picks
 * read (0) or write (1), and the setting type picks which of thirteen settings (0 to 12) is
 * involved. Reads return the config manager's value directly. Writes pass the new value together
 * with the calling client to the matching setter and reply with an EmptyResponse. Checked
 * IOExceptions from the setters become ServerExceptions. Runtime exceptions are not caught here
 * and propagate to the caller unchanged.
 */
package diplomat.server.managers;

import diplomat.common.EmptyResponse;
import diplomat.common.Request;
import diplomat.common.ConfigurationSettingsRequest;
import diplomat.common.ClientConnection;
import diplomat.common.ServerException;
import diplomat.server.RequestExecutor;

import java.io.IOException;
import java.io.Serializable;

public class ConfigurationSettingsExecutor implements RequestExecutor
{
    @Override
    public Serializable execute( Request request, ClientConnection client ) throws ServerException
    {
        Serializable result = null;
        // Fetched on every call rather than cached in a field.
        ConfigManager configManager = ConfigManager.getInstance();

        if ( request instanceof ConfigurationSettingsRequest )
        {
            ConfigurationSettingsRequest csr = (ConfigurationSettingsRequest)request;
            // Outer code: 0 reads a setting and 1 writes one. Any other value is rejected at the
            // outer default.
            switch ( csr.getType() )
            {
                case 0:
                    // The same setting numbering is used in both branches, for example 4 is the
                    // SSH port for both reading and writing. Keep the two switches in step when
                    // adding a setting.
                    switch ( csr.getSettingType() )
                    {
                        case 0:
                            // Each getter's return value is assigned straight to the Serializable
                            // result, which compiles only because those return types are
                            // assignable to Serializable.
                            result = configManager.getLoggingOn();
                            break;
                        case 1:
                            result = configManager.getLogPath();
                            break;
                        case 2:
                            result = configManager.getPercentPrune();
                            break;
                        case 3:
                            result = configManager.getDaysPrune();
                            break;
                        case 4:
                            result = configManager.getSshPort();
                            break;
                        case 5:
                            result = configManager.getExternalHttpsPort();
                            break;
                        case 6:
                            result = configManager.getInternalHttpsPort();
                            break;
                        case 7:
                            result = configManager.getFtpPort();
                            break;
                        case 8:
                            result = configManager.getHttpPort();
                            break;
                        case 9:
                            result = configManager.getAdministratorUser();
                            break;
                        case 10:
                            result = configManager.getAdministratorEmail();
                            break;
                        case 11:
                            result = configManager.getAdministratorUserRequired();
                            break;
                        case 12:
                            result = configManager.getAdministratorPasswordRequired();
                            break;
                        default:
                            // For example, setting type 13 on a read gives "Invalid setting type:
                            // 13".
                            String message = "Invalid setting type: " + Integer.toString( csr.getSettingType() );
                            throw new ServerException( message );

                    }
                    // Without this break, a successful read would fall through into the write
                    // branch and overwrite the setting it just read.
                    break;
                case 1:
                    // Only the write branch sits in this try. Catching the checked IOException
                    // compiles only because at least one setter declares it.
                    try
                    {
                        switch ( csr.getSettingType() )
                        {
                            case 0:
                                // Every setter also receives the client along with the value. The
                                // value comes from the request field belonging to that setting,
                                // here the generic getValue.
                                configManager.setLoggingOn( csr.getValue(), client );
                                result = new EmptyResponse();
                                break;
                            case 1:
                                // The log path is the only setter taking two request fields: a
                                // name and a flag.
                                configManager.setLogPath( csr.getName(), csr.getFlag(), client );
                                result = new EmptyResponse();
                                break;
                            case 2:
                                configManager.setPercentPrune( csr.getPercentPrune(), client );
                                result = new EmptyResponse();
                                break;
                            case 3:
                                configManager.setDaysPrune( csr.getDaysPrune(), client );
                                result = new EmptyResponse();
                                break;
                            case 4:
                                configManager.setSshPort( csr.getSshPort(), client );
                                result = new EmptyResponse();
                                break;
                            case 5:
                                configManager.setExternalHttpsPort( csr.getExternalHttpsPort(), client );
                                result = new EmptyResponse();
                                break;
                            case 6:
                                configManager.setInternalHttpsPort( csr.getInternalHttpsPort(), client );
                                result = new EmptyResponse();
                                break;
                            case 7:
                                configManager.setFtpPort( csr.getFtpPort(), client );
                                result = new EmptyResponse();
                                break;
                            case 8:
                                configManager.setHttpPort( csr.getHttpPort(), client );
                                result = new EmptyResponse();
                                break;
                            case 9:
                                configManager.setAdministratorUser( csr.getAdministratorUser(), client );
                                result = new EmptyResponse();
                                break;
                            case 10:
                                configManager.setAdministratorEmail( csr.getAdministratorEmail(), client );
                                result = new EmptyResponse();
                                break;
                            case 11:
                                configManager.setAdministratorUserRequired( csr.getAdministratorUserRequired(), client );
                                result = new EmptyResponse();
                                break;
                            case 12:
                                configManager.setAdministratorPasswordRequired( csr.getAdministratorPasswordRequired(), client );
                                result = new EmptyResponse();
                                break;
                            default:
                                String message = "Invalid setting type: " + Integer.toString( csr.getSettingType() );
                                // This ServerException is not an IOException, so the handler below
                                // lets it pass unchanged.
                                throw new ServerException( message );
                        }
                    }
                    catch ( IOException ex ) {throw new ServerException( "IOException: ", ex ); }
                    // Ends the write branch. Reaching here means a setter succeeded and result
                    // holds an EmptyResponse.
                    break;
                default:
                    // For example, request type 2 gives "Invalid request type: 2". The setting
                    // type is not examined in that case.
                    String message = "Invalid request type: " + Integer.toString( csr.getType() );
                    throw new ServerException( message );
            }
        }
        else
        {
            // Requests of any other class are refused before the config manager is used.
            throw new ServerException( "Request is not a ConfigurationSettingsRequest" );
        }

        return result;
    }
}
