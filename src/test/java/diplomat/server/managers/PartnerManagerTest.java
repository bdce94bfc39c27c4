package diplomat.server.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import diplomat.common.ClientConnection;
import diplomat.common.DatabaseDestination;
import diplomat.common.KeySet;
import diplomat.common.KeyType;
import diplomat.common.Partner;
import diplomat.common.PartnerRequest;
import diplomat.common.PartnerType;
import diplomat.common.SearchField;
import diplomat.common.ServerException;
import diplomat.common.errors.ConflictException;
import diplomat.common.errors.LimitReachedException;
import diplomat.common.exceptions.DuplicateIdException;
import diplomat.server.StartedServer;
import diplomat.server.db.keys.TransactionDatastore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Partners, through the requests the server's listener hands to its executor.
 */
class PartnerManagerTest
{
    private static final ClientConnection CLIENT = new ClientConnection( "partnerTest", "localhost" );

    @BeforeAll
    static void startServer() throws Exception
    {
        StartedServer.get();
    }

    /** Leaves no partner of this test in the shared server. */
    @AfterAll
    static void deletePartners()
    {
        for ( Object partner : PartnerManager.getInstance().getPartners() )
        {
            if ( ( (Partner)partner ).getId().startsWith( "partnerTest-" ) )
            {
                send( 0, ( (Partner)partner ).getId() );
            }
        }
    }

    static Partner partner( String id )
    {
        Partner partner = new Partner();
        partner.setId( id );
        partner.setType( PartnerType.EXTERNAL );
        partner.setTransport( new DatabaseDestination() );
        partner.setKeyPair( new KeySet() );
        return partner;
    }

    private static Serializable send( PartnerRequest request )
    {
        return new PartnerExecutor().execute( request, CLIENT );
    }

    private static Serializable send( int type, String name )
    {
        PartnerRequest request = new PartnerRequest( type );
        request.setName( name );
        return send( request );
    }

    private static Serializable add( Partner partner, boolean replace )
    {
        PartnerRequest request = new PartnerRequest( 8 );
        request.setPartner( partner );
        request.setReplace( replace );
        return send( request );
    }

    @Test
    void partnerIsCreatedListedSearchedUpdatedAndDeleted()
    {
        int count = (Integer)send( 5, null );
        Partner partner = partner( "partnerTest-job" );
        add( partner, false );
        assertTrue( ( (List)send( 1, null ) ).contains( partner ) );
        assertEquals( count + 1, send( 5, null ) );
        assertEquals( send( 5, null ), send( 9, null ) );

        PartnerRequest search = new PartnerRequest( 10 );
        search.setHost( SearchField.ID );
        search.setFilter( "PARTNERTEST-JOB" );
        assertEquals( List.of( partner ), send( search ) );

        Partner changed = new Partner( (Partner)send( 2, "partnerTest-job" ) );
        changed.setDescription( "changed" );
        PartnerRequest update = new PartnerRequest( 12 );
        update.setPartner( changed );
        send( update );
        assertEquals( "changed", ( (Partner)send( 2, "partnerTest-job" ) ).getDescription() );
        // An update made to a copy that is not the stored version is refused
        update.setPartner( partner( "partnerTest-job" ) );
        assertThrows( ConflictException.class, () -> send( update ) );

        send( 0, "partnerTest-job" );
        assertFalse( ( (List)send( 1, null ) ).contains( partner ) );
        assertThrows( ServerException.class, () -> send( 2, "partnerTest-job" ) );
        assertEquals( count, send( 5, null ) );
    }

    @Test
    void duplicateIdIsRefusedUnlessReplaced()
    {
        add( partner( "partnerTest-dup" ), false );
        assertThrows( DuplicateIdException.class, () -> send( 13, "partnerTest-dup" ) );
        assertThrows( DuplicateIdException.class, () -> add( partner( "partnerTest-dup" ), false ) );

        Partner replacement = partner( "partnerTest-dup" );
        replacement.setDescription( "replaced" );
        add( replacement, true );
        assertEquals( "replaced", ( (Partner)send( 2, "partnerTest-dup" ) ).getDescription() );
    }

    @Test
    void partnerChangedToInternalIsListedAsInternalOnlyAndAsExternalOnlyWhenReplaced()
    {
        Partner external = partner( "partnerTest-moved" );
        add( external, false );
        Partner internal = new Partner( (Partner)send( 2, "partnerTest-moved" ) );
        internal.setType( PartnerType.INTERNAL );
        PartnerRequest update = new PartnerRequest( 12 );
        update.setPartner( internal );
        send( update );
        assertFalse( ( (List)send( 1, null ) ).contains( external ) );
        assertTrue( ( (List)send( 3, null ) ).contains( internal ) );
        assertEquals( send( 5, null ), send( 9, null ) );

        add( external, true );
        assertTrue( ( (List)send( 1, null ) ).contains( external ) );
        assertFalse( ( (List)send( 3, null ) ).contains( internal ) );
        assertEquals( send( 5, null ), send( 9, null ) );
    }

    @Test
    void partnerWithAMissingKeyIsRefusedWhenAddedReplacedOrUpdated()
    {
        Partner invalid = partner( "partnerTest-refused" );
        invalid.setInboundKey( "partnerTest-missing" );
        ServerException refused = assertThrows( ServerException.class, () -> add( invalid, false ) );
        assertEquals( "Encrypt/Decrypt key (partnerTest-missing) was not found in database.", refused.getMessage() );
        assertNull( PartnerManager.getInstance().getPartner( "partnerTest-refused" ) );

        add( partner( "partnerTest-kept" ), false );
        Partner replacement = partner( "partnerTest-kept" );
        replacement.setInboundKey( "partnerTest-missing" );
        assertThrows( ServerException.class, () -> add( replacement, true ) );
        Partner changed = new Partner( (Partner)send( 2, "partnerTest-kept" ) );
        changed.setKeyPair( new KeySet() );
        changed.setInboundKey( "partnerTest-missing" );
        PartnerRequest update = new PartnerRequest( 12 );
        update.setPartner( changed );
        assertThrows( ServerException.class, () -> send( update ) );
        assertEquals( "No Key Selected", ( (Partner)send( 2, "partnerTest-kept" ) ).getKeyPair().getEncryptionKeyId() );
    }

    @Test
    void partnerThatNamesAnSshKeyIsRefusedByTheLicence() throws Exception
    {
        // The key is made where the licence lets the program through, as SshKeyManagerTest does
        KeyCreationTask task = new KeyCreationTask( SshKeyManager.getInstance(), null, "partnerTest-key", KeyType.RSA, 1024, new char[0], CLIENT );
        task.start();
        task.join();
        Partner partner = partner( "partnerTest-ssh" );
        ( (DatabaseDestination)partner.getTransport() ).getDirectorySpec().setSshKeyName( "partnerTest-key" );
        assertThrows( LimitReachedException.class, () -> add( partner, false ) );
        assertNull( PartnerManager.getInstance().getPartner( "partnerTest-ssh" ) );
        SshKeyManager.getInstance().deleteKey( "partnerTest-key", null, true, CLIENT );
    }

    @Test
    void partnerWithAMissingKeyIsLeftOutAtLoadWithItsReason()
    {
        Partner partner = partner( "partnerTest-invalid" );
        partner.setInboundKey( "partnerTest-missing" );
        TransactionDatastore.getInstance().getDatastore().addPartner( partner );
        add( partner( "partnerTest-valid" ), false );

        final List<String> messages = new ArrayList<String>();
        Handler handler = new Handler()
        {
            @Override
            public void publish( LogRecord record )
            {
                messages.add( record.getMessage() );
            }

            @Override
            public void flush()
            {
            }

            @Override
            public void close()
            {
            }
        };
        Logger log = Logger.getLogger( "diplomat.server" );
        log.addHandler( handler );
        try
        {
            PartnerManager.getInstance().initPartners();
        }
        finally
        {
            log.removeHandler( handler );
        }
        assertNull( PartnerManager.getInstance().getPartner( "partnerTest-invalid" ) );
        assertEquals( "partnerTest-valid", PartnerManager.getInstance().getPartner( "partnerTest-valid" ).getId() );
        assertTrue( messages.contains( "EXTERNAL partner partnerTest-invalid was not added to the DB because:\n"
                + "Encrypt/Decrypt key (partnerTest-missing) was not found in database." ), messages.toString() );
    }
}
