/*
 * Tests OpenPGP key handling on the shared started server, mostly through KeyExecutor with numeric
 * request types, and calls the mail store engine's encrypt, decrypt and public key reading
 * directly. Because a creation request through the server is refused by the licence, key pairs are
 * made by running KeyCreationThread here, after which they are fetched from the key manager. The
 * tests cover encryption and signing, passphrase checks, a subkey polled until ready, export and
 * import through preview rows, recovery of deleted pairs, duplicate ids and the removal of
 * partners whose key is deleted. Every key name starts with pgpKeyTest-, so the final cleanup can
 * find the keys.
 */
package diplomat.server.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import diplomat.common.ClientConnection;
import diplomat.common.EmptyResponse;
import diplomat.common.KeyFlag;
import diplomat.common.KeyImportRequest;
import diplomat.common.KeyRequest;
import diplomat.common.Partner;
import diplomat.common.PartnerRequest;
import diplomat.common.PgpKey;
import diplomat.common.SecretKey;
import diplomat.common.ServerException;
import diplomat.common.exception.DuplicateKeyException;
import diplomat.common.exceptions.InvalidPassphraseException;
import diplomat.common.exceptions.KeyLimitException;
import diplomat.server.IoUtil;
import diplomat.server.StartedServer;
import diplomat.server.store.impl.MailStoreImpl;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * OpenPGP keys. No licence admits a new key, so key pairs are made where the gate lets
 * the program through: by the key manager's own creation thread and the engine behind it.
 */
class OpenPgpKeyManagerTest
{
    /**
     * The connection on whose behalf each request and key operation runs.
     */
    private static final ClientConnection CLIENT = new ClientConnection( "pgpKeyTest", "localhost" );

    private static OpenPgpKeyManager manager;

    /**
     * The server's mail store, cast to its implementation so the tests can call encrypt, decrypt
     * and readPublicKeys on it directly.
     */
    private static MailStoreImpl engine;

    /**
     * Not static, so each test writes its files into a folder of its own and names such as
     * plain.txt do not clash.
     */
    @TempDir
    File folder;

    @BeforeAll
    static void startServer() throws Exception
    {
        StartedServer.get();
        manager = OpenPgpKeyManager.getInstance();
        engine = (MailStoreImpl)IoUtil.getMailStore();
    }

    /** Leaves no live key of this test in the shared server. */
    @AfterAll
    static void deleteKeys()
    {
        // Only keys whose id carries the test prefix are deleted, so other keys on the shared
        // server stay.
        for ( Object key : manager.getAllKeys() )
        {
            if ( ( (PgpKey)key ).getId().startsWith( "pgpKeyTest-" ) )
            {
                manager.deleteKey( ( (PgpKey)key ).getId(), null, true, CLIENT );
            }
        }
    }

    /** A new key pair, as startKeyCreation's thread makes it once the gate is passed. */
    private static SecretKey create( String keyId, String passphrase ) throws Exception
    {
        // Builds a 1024-bit pair with the given passphrase, and join waits for the thread so the
        // key is in place before it is looked up.
        KeyCreationThread thread = new KeyCreationThread( manager, null, null, keyId, null, 1024, keyId,
                passphrase.toCharArray(), 0, CLIENT );
        thread.start();
        thread.join();
        // The thread cannot throw into this caller, so its stored error is rethrown here and a
        // failed creation fails the test at its cause.
        if ( thread.getError() != null )
        {
            throw thread.getError();
        }
        return (SecretKey)manager.getKey( keyId );
    }

    private static Serializable send( KeyRequest request )
    {
        return new KeyExecutor().execute( request, CLIENT );
    }

    private static KeyRequest request( int type, String keyId, String passphrase )
    {
        KeyRequest request = new KeyRequest( type );
        request.setKeyId( keyId );
        // A null passphrase stays null in the request instead of becoming an empty array.
        request.setPassphrase( passphrase == null ? null : passphrase.toCharArray() );
        return request;
    }

    @Test
    void newKeyThroughTheServerIsRefusedByTheLicence()
    {
        KeyRequest create = request( 2, "pgpKeyTest-licensed", "pw" );
        create.setKeySize( 1024 );
        create.setName( "pgpKeyTest-licensed" );
        // The same creation that the create helper performs is refused when it arrives as a
        // request, and the type 5 answer afterwards shows that nothing was stored.
        assertThrows( KeyLimitException.class, () -> send( create ) );
        assertEquals( Boolean.FALSE, send( request( 5, "pgpKeyTest-licensed", null ) ) );
    }

    @Test
    void createdKeyPairEncryptsAndSignsAndItsSecretKeyDecryptsAndVerifies() throws Exception
    {
        SecretKey key = create( "pgpKeyTest-crypt", "pw" );
        // The new pair shows in the type 18 list but not in the type 15 list.
        assertTrue( ( (List)send( request( 18, null, null ) ) ).contains( key ) );
        assertFalse( ( (List)send( request( 15, null, null ) ) ).contains( key ) );

        File plain = new File( folder, "plain.txt" );
        File encrypted = new File( folder, "plain.pgp" );
        File decrypted = new File( folder, "decrypted.txt" );
        Files.writeString( plain.toPath(), "pgpKeyTest payload" );
        engine.encrypt( plain, encrypted, List.of( key ), key, false, true, true );
        // ISO-8859-1 maps every byte to one character, so the binary output can be searched as
        // text for the plain payload.
        assertFalse( Files.readString( encrypted.toPath(), StandardCharsets.ISO_8859_1 ).contains( "payload" ) );

        // The key both decrypts the file and verifies the signature it made during encryption.
        MailStoreImpl.Decoded decoded = engine.decrypt( encrypted, decrypted, List.of( key ), List.of( key ), true );
        assertEquals( "pgpKeyTest payload", Files.readString( decrypted.toPath() ) );
        assertTrue( decoded.isEncrypted() && decoded.isVerified() );
        assertEquals( key.getIdLong(), decoded.getSignerKeyId() );
    }

    @Test
    void wrongPassphraseIsRefused() throws Exception
    {
        create( "pgpKeyTest-pass", "right" );
        // Type 26 checks a passphrase against the stored key.
        assertEquals( Boolean.TRUE, send( request( 26, "pgpKeyTest-pass", "right" ) ) );
        assertEquals( Boolean.FALSE, send( request( 26, "pgpKeyTest-pass", "wrong" ) ) );

        KeyRequest export = request( 7, "pgpKeyTest-pass", "wrong" );
        export.setFilePath( new File( folder, "secret.asc" ).getPath() );
        assertThrows( ServerException.class, () -> send( export ) );
        // A refused export leaves no file behind.
        assertFalse( new File( folder, "secret.asc" ).exists() );
        assertThrows( InvalidPassphraseException.class, () -> send( request( 4, "pgpKeyTest-pass", "wrong" ) ) );
        // Both refusals leave the key stored, as type 5 still finds it.
        assertEquals( Boolean.TRUE, send( request( 5, "pgpKeyTest-pass", null ) ) );
    }

    @Test
    void subkeyIsAddedThroughTheServerThenPolled() throws Exception
    {
        SecretKey key = create( "pgpKeyTest-subkey", "pw" );
        int subkeys = key.getSubkeys().size();
        KeyRequest add = request( 3, null, null );
        add.setId( key );
        add.setKeySize( 1024 );
        // The request returns before the subkey is ready, so its result is polled below.
        send( add );

        Serializable result = new EmptyResponse();
        // Polls every 50 ms while the answer is an EmptyResponse, for up to 600 tries, so about 30
        // seconds before the cast below fails.
        for ( int i = 0; i < 600 && result instanceof EmptyResponse; i++ )
        {
            Thread.sleep( 50 );
            result = send( request( 1, "pgpKeyTest-subkey", null ) );
        }
        assertEquals( subkeys + 1, ( (SecretKey)result ).getSubkeys().size() );
        // The finished result is handed out once: a second poll for the same key is refused.
        assertThrows( ServerException.class, () -> send( request( 1, "pgpKeyTest-subkey", null ) ) );
    }

    @Test
    void exportedPublicKeyImportsAgainWithTheSameId() throws Exception
    {
        SecretKey key = create( "pgpKeyTest-export", "pw" );
        File file = new File( folder, "public.asc" );
        KeyRequest export = request( 6, "pgpKeyTest-export", null );
        export.setFilePath( file.getPath() );
        export.setArmored( true );
        send( export );
        // With armoring set, the public key is written as ASCII armor, checked here by its header
        // line.
        assertTrue( Files.readString( file.toPath() ).startsWith( "-----BEGIN PGP PUBLIC KEY BLOCK-----" ) );

        // The preview of the import, then the engine's reading of the rows to import
        KeyRequest preview = request( 22, null, null );
        preview.setFilePath( file.getPath() );
        // The type 22 preview returns one KeyImportRequest row per key in the file; this row
        // carries the exported key's id and is not a key pair.
        List rows = (List)send( preview );
        assertEquals( 1, rows.size() );
        KeyImportRequest row = (KeyImportRequest)rows.get( 0 );
        assertEquals( key.getIdLong(), row.getId() );
        assertFalse( row.isKeyPair() );
        // readPublicKeys takes rows keyed by key id and fills in the key of the row whose id it
        // reads from the file.
        Map map = new Hashtable();
        map.put( row.getId(), row );
        engine.readPublicKeys( file.getPath(), map );
        PgpKey imported = row.getKey();
        assertEquals( key.getIdLong(), imported.getIdLong() );

        // Files encrypted to the imported public key are for the key pair
        File plain = new File( folder, "plain.txt" );
        Files.writeString( plain.toPath(), "to the imported key" );
        // Encrypts to the imported public key with no signing key; the secret key of the original
        // pair then decrypts the file, so both hold the same key.
        engine.encrypt( plain, new File( folder, "plain.pgp" ), List.of( imported ), null, true, false, true );
        engine.decrypt( new File( folder, "plain.pgp" ), new File( folder, "out.txt" ), List.of( key ), null, false );
        assertEquals( "to the imported key", Files.readString( new File( folder, "out.txt" ).toPath() ) );
    }

    @Test
    void anImportRowMarkedAsReplacingCountsAgainstTheLicenceWhenNoStoredKeyHasItsName() throws Exception
    {
        create( "pgpKeyTest-gone", "pw" );
        File file = new File( folder, "gone.asc" );
        KeyRequest export = request( 6, "pgpKeyTest-gone", null );
        export.setFilePath( file.getPath() );
        send( export );
        // Deleted after its export, so no stored key carries the name when the file is imported
        // again.
        manager.deleteKey( "pgpKeyTest-gone", null, true, CLIENT );

        KeyRequest preview = request( 22, null, null );
        preview.setFilePath( file.getPath() );
        KeyImportRequest row = (KeyImportRequest)( (List)send( preview ) ).get( 0 );
        // The row is flagged as replacing, yet with no stored key of its name the import counts as
        // a new key and the licence refuses it.
        row.setKeyFlag( KeyFlag.TRUE );
        KeyRequest importKeys = request( 20, null, null );
        importKeys.setFilePath( file.getPath() );
        importKeys.setList( List.of( row ) );
        assertThrows( KeyLimitException.class, () -> send( importKeys ) );
    }

    /**
     * A protected key pair, deleted and then brought back by rows the client fills in: imported
     * from its file and recovered, each replacing a key pair of the name (no new key, so the
     * licence admits it).
     */
    @Test
    void aProtectedKeyPairIsImportedAndRecoveredWithItsPassphrase() throws Exception
    {
        SecretKey key = create( "pgpKeyTest-protected", "pw" );
        File file = new File( folder, "protected.asc" );
        KeyRequest export = request( 7, "pgpKeyTest-protected", "pw" );
        export.setFilePath( file.getPath() );
        send( export );
        // Type 4 with the right passphrase deletes the pair, and the pair is later brought back
        // both from the file and through recovery.
        send( request( 4, "pgpKeyTest-protected", "pw" ) );
        // A second key under the target name, protected by old, for the imported pair to replace.
        create( "pgpKeyTest-named", "old" );

        KeyRequest preview = request( 22, null, null );
        preview.setFilePath( file.getPath() );
        KeyImportRequest row = (KeyImportRequest)( (List)send( preview ) ).get( 0 );
        // The row takes the name of the key it replaces, pw unlocks the pair from the file, and
        // setMode is given old, the passphrase of the key being replaced.
        row.setName( "pgpKeyTest-named" );
        row.setPassphrase( "pw".toCharArray() );
        row.setMode( "old".toCharArray() );
        row.setKeyFlag( KeyFlag.TRUE );
        KeyRequest importPairs = request( 20, null, null );
        importPairs.setFilePath( file.getPath() );
        importPairs.setList( List.of( row ) );
        send( importPairs );
        // The name now holds the pair from the file, recognised by its original key id.
        assertEquals( key.getIdLong(), manager.getKey( "pgpKeyTest-named" ).getIdLong() );

        // The imported pair is deleted again with its own passphrase, and a fresh key takes the
        // name so the recovery also has a key of that name to replace.
        send( request( 4, "pgpKeyTest-named", "pw" ) );
        create( "pgpKeyTest-named", "old" );
        KeyImportRequest recoverable = null;
        // Type 10 lists rows for deleted key pairs; the row with the original key id is picked.
        for ( Object candidate : (List)send( request( 10, null, null ) ) )
        {
            if ( ( (KeyImportRequest)candidate ).getId() == key.getIdLong() )
            {
                recoverable = (KeyImportRequest)candidate;
            }
        }
        recoverable.setName( "pgpKeyTest-named" );
        recoverable.setKeyFlag( KeyFlag.TRUE );
        recoverable.setPassphrase( "wrong".toCharArray() );
        KeyRequest recover = request( 23, null, null );
        recover.setList( List.of( recoverable ) );
        // Recovery with the wrong passphrase fails, and the same row with pw then succeeds.
        assertThrows( ServerException.class, () -> send( recover ) );
        recoverable.setPassphrase( "pw".toCharArray() );
        send( recover );
        assertEquals( key.getIdLong(), manager.getKey( "pgpKeyTest-named" ).getIdLong() );
    }

    @Test
    void duplicateKeyIdIsRefused() throws Exception
    {
        create( "pgpKeyTest-dup", "pw" );
        File file = new File( folder, "pair.asc" );
        KeyRequest export = request( 7, "pgpKeyTest-dup", "pw" );
        export.setFilePath( file.getPath() );
        export.setArmored( true );
        send( export );

        KeyRequest preview = request( 22, null, null );
        preview.setFilePath( file.getPath() );
        KeyImportRequest row = (KeyImportRequest)( (List)send( preview ) ).get( 0 );
        // The type 7 export holds the secret key, so the preview marks the row as a key pair.
        assertTrue( row.isKeyPair() );

        // Even a row that replaces the key of its name may not bring a key id the store holds
        row.setKeyFlag( KeyFlag.TRUE );
        KeyRequest importPairs = request( 20, null, null );
        importPairs.setFilePath( file.getPath() );
        importPairs.setList( List.of( row ) );
        assertThrows( DuplicateKeyException.class, () -> send( importPairs ) );

        KeyRequest twice = request( 25, null, null );
        // Type 25 refuses a list that holds the same row twice.
        twice.setList( List.of( row, row ) );
        assertThrows( ServerException.class, () -> send( twice ) );
    }

    @Test
    void deletingAKeyDeletesThePartnersThatUseItAndKeepsItRecoverable() throws Exception
    {
        SecretKey key = create( "pgpKeyTest-used", "pw" );
        Partner partner = PartnerManagerTest.partner( "pgpKeyTest-partner" );
        partner.setOutboundKey( "pgpKeyTest-used" );
        PartnerRequest add = new PartnerRequest( 8 );
        add.setPartner( partner );
        new PartnerExecutor().execute( add, CLIENT );
        // After the add, the partner's signature key is the stored pair named as its outbound key.
        assertEquals( key, partner.getSignatureKey() );
        // Partner request 6 lists the partners that use the key id.
        PartnerRequest usedBy = new PartnerRequest( 6 );
        usedBy.setKeyId( "pgpKeyTest-used" );
        assertEquals( List.of( partner ), new PartnerExecutor().execute( usedBy, CLIENT ) );

        // Deleting the key removes the partner that uses it as well.
        send( request( 4, "pgpKeyTest-used", "pw" ) );
        assertNull( manager.getKey( "pgpKeyTest-used" ) );
        assertNull( PartnerManager.getInstance().getPartner( "pgpKeyTest-partner" ) );

        KeyImportRequest recoverable = null;
        for ( Object row : (List)send( request( 10, null, null ) ) )
        {
            if ( ( (KeyImportRequest)row ).getId() == key.getIdLong() )
            {
                recoverable = (KeyImportRequest)row;
            }
        }
        // The recoverable row keeps the deleted key's name.
        assertEquals( "pgpKeyTest-used", recoverable.getName() );
        // Type 27 checks a passphrase against a deleted key, found by its handle, the long key id.
        KeyRequest check = request( 27, null, "pw" );
        check.setKeyHandle( key.getIdLong() );
        assertEquals( Boolean.TRUE, send( check ) );
        check.setPassphrase( "wrong".toCharArray() );
        assertEquals( Boolean.FALSE, send( check ) );

        KeyRequest recover = request( 23, null, null );
        recover.setList( List.of( recoverable ) );
        // Without the replacing flag that the earlier recovery set, this recovery is refused by
        // the licence.
        assertThrows( KeyLimitException.class, () -> send( recover ) );
    }
}
