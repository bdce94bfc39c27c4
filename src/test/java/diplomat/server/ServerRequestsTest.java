/*
 * Runs requests against one server process that every test in the class shares, and checks the
 * answer object or the ServerException thrown back through each test's own sessions. The server
 * starts once on a static temporary folder, so users created and the licence installed by one test
 * are still there for the next. Request types are passed as bare numbers, and each test pins down
 * what a number answers.
 */
package diplomat.server;

import diplomat.common.ClientConnection;
import diplomat.common.EmptyResponse;
import diplomat.common.LicenseRequest;
import diplomat.common.RemoteFileSystemRequest;
import diplomat.common.ServerException;
import diplomat.common.UserRef;
import diplomat.common.UserRequest;
import diplomat.common.exceptions.MaxConnectionsException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Requests through the started server's socket: sessions, settings, licence, users and the
 * server's own files, with the rules they rest on.
 */
class ServerRequestsTest
{
    /**
     * Static so that one folder outlives the test instances and holds the shared server's data
     * directory, with the server's output written beside it as data.log.
     */
    @TempDir
    static File folder;
    static ServerProcess server;

    @BeforeAll
    static void start() throws Exception
    {
        // Blocks until the server's port accepts a connection, or throws if the process exits or
        // 60 seconds pass first.
        server = new ServerProcess( new File( folder, "data" ) );
    }

    @AfterAll
    static void stop() throws Exception
    {
        // Destroys the server process and waits until it has exited.
        server.close();
    }

    @Test
    void secondSessionOfAUserReplacesTheFirstAndTheCapRefusesAnotherUser() throws Exception
    {
        // Both alice sessions sign in and register, while the third is opened bare so the test can
        // send bob's two connect steps one at a time.
        try ( ServerProcess.Session first = server.connect( "alice", null );
              ServerProcess.Session second = server.connect( "alice", null );
              ServerProcess.Session other = server.open() )
        {
            // The later alice session is the live one, and listing users works for it.
            assertTrue( second.send( new UserRequest( 2, null, null, null ) ) instanceof List );
            // The earlier session, replaced by the later one, is refused with a not-connected
            // failure.
            ServerException refused = assertThrows( ServerException.class, () -> first.send( new UserRequest( 2, null, null, null ) ) );
            assertTrue( refused.getMessage().startsWith( "Not connected" ) );

            // Step 0 on its own succeeds for bob and returns a ClientConnection; the cap only
            // refuses him at step 1, while alice is still registered.
            assertTrue( other.send( new diplomat.common.ConnectRequest( 0, "127.0.0.1", 0, "bob", null ) ) instanceof ClientConnection );
            assertThrows( MaxConnectionsException.class, () -> other.send( new diplomat.common.ConnectRequest( 1, "127.0.0.1", 0, "bob", null ) ) );
            // A session that never signed in is refused even a licence query.
            assertThrows( ServerException.class, () -> server.open().send( new LicenseRequest( 4, false, null ) ) );
        }
    }

    @Test
    void anInvalidRequestTypeIsRefused() throws Exception
    {
        try ( ServerProcess.Session session = server.connect( "alice", null ) )
        {
            // An unknown type number is answered with a failure whose message names the number, 99
            // here.
            ServerException e = assertThrows( ServerException.class, () -> session.send( new UserRequest( 99, null, null, null ) ) );
            assertTrue( e.getMessage().contains( "99" ) );
        }
    }

    @Test
    void anInstalledLicenceIsShownAndReportedInvalid() throws Exception
    {
        // Plain text that the server stores as given but does not take for a valid licence.
        byte[] licence = "Licensed to: nobody\nKey: 1234\n".getBytes( StandardCharsets.UTF_8 );
        try ( ServerProcess.Session session = server.connect( "alice", null ) )
        {
            // Type 5 installs the bytes and answers FALSE for them, and the licence stays
            // installed for the other tests that share this server.
            assertEquals( Boolean.FALSE, session.send( new LicenseRequest( 5, false, licence ) ) );
            // Types 0 and 1 give the installed licence back as raw bytes and as text, type 2
            // answers 1, and type 4 and type 3 with its flag set both answer FALSE.
            assertArrayEquals( licence, (byte[])session.send( new LicenseRequest( 0, false, null ) ) );
            assertEquals( new String( licence, StandardCharsets.UTF_8 ), session.send( new LicenseRequest( 1, false, null ) ).toString() );
            assertEquals( 1, session.send( new LicenseRequest( 2, false, null ) ) );
            assertEquals( Boolean.FALSE, session.send( new LicenseRequest( 4, false, null ) ) );
            assertEquals( Boolean.FALSE, session.send( new LicenseRequest( 3, true, null ) ) );
        }
    }

    @Test
    void usersAreCreatedListedUpdatedAndLocked() throws Exception
    {
        try ( ServerProcess.Session session = server.connect( "alice", null ) )
        {
            // Creation takes an empty UserRef and answers with a new one whose id is filled in;
            // erin then shows up in the list, type 4 answers TRUE for her, and a second user named
            // erin is refused.
            UserRef erin = (UserRef)session.send( new UserRequest( 0, new UserRef(), "erin", "secret".toCharArray() ) );
            assertTrue( erin.isIdAssigned() );
            assertTrue( ( (List)session.send( new UserRequest( 2, null, null, null ) ) ).contains( erin ) );
            assertEquals( Boolean.TRUE, session.send( new UserRequest( 4, erin, null, null ) ) );
            assertThrows( ServerException.class, () -> session.send( new UserRequest( 0, new UserRef(), "erin", null ) ) );

            // Type 5 locks erin, as type 3 then shows, and type 6 clears the lock; type 1 is sent
            // in between without its answer being checked.
            session.send( new UserRequest( 5, erin, null, null ) );
            session.send( new UserRequest( 1, erin, null, null ) );
            assertTrue( ( (UserRef)session.send( new UserRequest( 3, erin, null, null ) ) ).isLocked() );
            session.send( new UserRequest( 6, erin, null, null ) );
            assertFalse( ( (UserRef)session.send( new UserRequest( 3, erin, null, null ) ) ).isLocked() );
        }
    }

    @Test
    void serverFilesAreWrittenListedReadAndDeleted() throws Exception
    {
        // The file lies outside the server's data directory, and its parent is created first so
        // the write can succeed and the listing holds only this file.
        File file = new File( folder, "files/report.txt" );
        file.getParentFile().mkdirs();
        String path = file.getPath();
        byte[] text = "hello".getBytes( StandardCharsets.UTF_8 );
        try ( ServerProcess.Session session = server.connect( "alice", null ) )
        {
            // Writing "hello" answers 5, the number of bytes written, and type 7 then answers the
            // same length.
            assertEquals( 5L, session.send( new RemoteFileSystemRequest( 6, path, 0, false, 0, text ) ) );
            assertEquals( 5L, session.send( new RemoteFileSystemRequest( 7, path, 0, false, 0, null ) ) );
            assertEquals( 1, ( (List)session.send( new RemoteFileSystemRequest( 1, file.getParent(), 0, false, 0, null ) ) ).size() );
            // Asks for 5 bytes, which is the whole text.
            assertArrayEquals( text, (byte[])session.send( new RemoteFileSystemRequest( 2, path, 0, false, 5, null ) ) );
            // Type 0 deletes the file on disk and answers with an EmptyResponse.
            assertTrue( session.send( new RemoteFileSystemRequest( 0, path, 0, false, 0, null ) ) instanceof EmptyResponse );
            assertFalse( file.exists() );
            // A request that names no file is answered with its own failure, not with a call for a login account
            ServerException noPath = assertThrows( ServerException.class, () -> session.send( new RemoteFileSystemRequest( 4, null, 0, false, 0, null ) ) );
            // The server's message is the assertion's failure text, so a wrong cause shows what
            // the server said.
            assertTrue( noPath.getCause() instanceof NullPointerException, noPath.getMessage() );
        }
    }
}
