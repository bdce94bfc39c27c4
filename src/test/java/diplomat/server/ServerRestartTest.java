/*
 * Starts a server on a new data folder, changes users, a transaction and all thirteen settings
 * through one admin session, and stops it. A second server then starts on the same folder and
 * checks what the first left there. The test passes only if the first server has saved its state
 * to the folder before it is destroyed, since the second process has nothing else to read. The
 * sign-in checks after the restart follow from the saved settings, which make dave the
 * administrator with a password required, and from carol's lock.
 */
package diplomat.server;

import diplomat.common.ClientConnection;
import diplomat.common.ConfigurationSettingsRequest;
import diplomat.common.ConnectRequest;
import diplomat.common.ServerException;
import diplomat.common.TransactionRequest;
import diplomat.common.UserRef;
import diplomat.common.UserRequest;
import diplomat.model.Direction;
import diplomat.model.errors.InvalidPasswordException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Settings, users and their locks and a created transaction survive a restart of the server on the
 * same data folder, and the sign-in rules they set are kept.
 */
class ServerRestartTest
{
    /**
     * Per test, not static, because each test starts and stops its own servers.
     */
    @TempDir
    File folder;

    @Test
    void settingsSurviveARestartAndALockedUserStaysLocked() throws Exception
    {
        File data = new File( folder, "data" );
        UserRef carol;
        UserRef dave;
        // Resources close in reverse order, so the session is closed before the server process is
        // destroyed.
        try ( ServerProcess server = new ServerProcess( data );
              ServerProcess.Session session = server.connect( "admin", null ) )
        {
            carol = (UserRef)session.send( new UserRequest( 0, new UserRef(), "carol", "secret".toCharArray() ) );
            dave = (UserRef)session.send( new UserRequest( 0, new UserRef(), "dave", "pw".toCharArray() ) );
            // Type 5 locks carol, and her UserRef is kept so she can be unlocked after the
            // restart.
            session.send( new UserRequest( 5, carol, null, null ) );
            // Type 1 creates an outbound transaction named NightlyUpload, which the type 11 list
            // must still contain after the restart.
            TransactionRequest create = new TransactionRequest( 1 );
            create.setTransactionId( "NightlyUpload" );
            create.setAm( Direction.OUTBOUND );
            create.setOverwrite( true );
            session.send( create );
            // Each settings type from 0 to 12 gets its own set request, so all thirteen are
            // stored, and the second server reads them back with type 0 in the same order.
            for ( int type = 0; type <= 12; type++ )
            {
                session.send( setting( type ) );
            }
        }
        try ( ServerProcess server = new ServerProcess( data ) )
        {
            // Carol's lock survives the restart, so even her correct password is refused with a
            // message about the lock.
            ServerException locked = assertThrows( ServerException.class, () -> server.connect( "carol", "secret" ) );
            assertTrue( locked.getMessage().contains( "locked" ) );
            // admin, who signed in without a password before, is refused now that the saved
            // settings name dave as administrator and require a password.
            assertThrows( ServerException.class, () -> server.connect( "admin", null ) );
            try ( ServerProcess.Session session = server.open() )
            {
                // A wrong password for dave fails with its own exception type, not the lock
                // failure above.
                assertThrows( InvalidPasswordException.class, () -> session.send( new ConnectRequest( 0, "127.0.0.1", 0, "dave", "wrong".toCharArray() ) ) );
            }
            try ( ServerProcess.Session session = server.connect( "dave", "pw" ) )
            {
                // Indexed by settings type: 0 is the boolean value, 1 the name (the data path), 2
                // to 8 the numbers in the order setting fills them, 9 and 10 the administrator's
                // user and email, and 11 and 12 the two required flags.
                Object[] expected = { true, data.getPath(), 7, 30, 2222, 8443, 9443, 2121, 8080, "dave", "dave@example.com", true, true };
                for ( int type = 0; type <= 12; type++ )
                {
                    assertEquals( expected[type], session.send( new ConfigurationSettingsRequest( 0, type ) ), "setting " + type );
                }
                assertTrue( ( (List)session.send( new TransactionRequest( 11 ) ) ).contains( "NightlyUpload" ) );
                // Dave unlocks carol with the UserRef returned by the first server, after which
                // her own sign-in succeeds.
                session.send( new UserRequest( 6, carol, null, null ) );
                try ( ServerProcess.Session carolSession = server.open() )
                {
                    assertTrue( carolSession.send( new ConnectRequest( 0, "127.0.0.1", 0, "carol", "secret".toCharArray() ) ) instanceof ClientConnection );
                }
            }
        }
    }

    /**
     * Fills every field whatever the type, using the values expected back after the restart, so
     * the server finds a value in whichever field the type selects.
     */
    private ConfigurationSettingsRequest setting( int type )
    {
        ConfigurationSettingsRequest request = new ConfigurationSettingsRequest( 1, type );
        request.setValue( true );
        request.setName( new File( folder, "data" ).getPath() );
        request.setPercentPrune( 7 );
        request.setDaysPrune( 30 );
        request.setSshPort( 2222 );
        request.setExternalHttpsPort( 8443 );
        request.setInternalHttpsPort( 9443 );
        request.setFtpPort( 2121 );
        request.setHttpPort( 8080 );
        request.setAdministratorUser( "dave" );
        request.setAdministratorEmail( "dave@example.com" );
        request.setAdministratorUserRequired( true );
        request.setAdministratorPasswordRequired( true );
        return request;
    }
}
