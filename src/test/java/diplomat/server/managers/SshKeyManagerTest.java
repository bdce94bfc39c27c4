package diplomat.server.managers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import diplomat.common.ClientConnection;
import diplomat.common.KeyImport;
import diplomat.common.KeyType;
import diplomat.common.ServerException;
import diplomat.common.SshKey;
import diplomat.common.SshKeyRequest;
import diplomat.common.exceptions.FileExistsException;
import diplomat.common.exceptions.InvalidPassphraseException;
import diplomat.common.exceptions.KeyLimitException;
import diplomat.server.StartedServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyEncryptionContext;
import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SSH keys. No licence admits a new key, so keys are made where the gate lets the
 * program through: by its KeyCreationTask, which hands them to createOrReplaceKey, and by
 * replacing a key that exists.
 */
class SshKeyManagerTest
{
    private static final ClientConnection CLIENT = new ClientConnection( "sshKeyTest", "localhost" );

    private static SshKeyManager manager;

    @TempDir
    File folder;

    @BeforeAll
    static void startServer() throws Exception
    {
        StartedServer.get();
        manager = SshKeyManager.getInstance();
    }

    /** Leaves no live key of this test in the shared server. */
    @AfterAll
    static void deleteKeys()
    {
        for ( Object key : manager.getAllKeys() )
        {
            if ( ( (SshKey)key ).getAlias().startsWith( "sshKeyTest-" ) )
            {
                manager.deleteKey( ( (SshKey)key ).getAlias(), null, true, CLIENT );
            }
        }
    }

    private static SshKey create( String alias, KeyType type, String passphrase ) throws Exception
    {
        KeyCreationTask task = new KeyCreationTask( manager, null, alias, type, 1024, passphrase.toCharArray(), CLIENT );
        task.start();
        task.join();
        if ( task.getError() != null )
        {
            throw task.getError();
        }
        return manager.getKey( alias );
    }

    @Test
    void newKeyThroughTheServerIsRefusedByTheLicence()
    {
        SshKeyRequest create = new SshKeyRequest( 2 );
        create.setKeyId( "sshKeyTest-licensed" );
        create.setAlgorithm( KeyType.RSA );
        create.setKeySize( 1024 );
        create.setPassphrase( "pw".toCharArray() );
        assertThrows( KeyLimitException.class, () -> new SshKeyExecutor().execute( create, CLIENT ) );
        SshKeyRequest exists = new SshKeyRequest( 4 );
        exists.setKeyId( "sshKeyTest-licensed" );
        assertEquals( Boolean.FALSE, new SshKeyExecutor().execute( exists, CLIENT ) );
    }

    @Test
    void createdKeyIsListedAndChecksItsPassphrase() throws Exception
    {
        SshKey key = create( "sshKeyTest-dsa", KeyType.DSS, "secret" );
        assertEquals( KeyType.DSS, key.getKeyType() );
        assertEquals( 16, key.getFingerprint().length );

        SshKeyRequest list = new SshKeyRequest( 7 );
        assertTrue( ( (List)new SshKeyExecutor().execute( list, CLIENT ) ).contains( key ) );
        assertTrue( manager.checkPassphrase( "sshKeyTest-dsa", "secret".toCharArray() ) );
        assertFalse( manager.checkPassphrase( "sshKeyTest-dsa", "wrong".toCharArray() ) );
        // A second key by the same name is refused
        assertThrows( ServerException.class, () -> manager.checkNameUnique( "sshKeyTest-dsa" ) );
    }

    @Test
    void keyCreatedOverAnExistingOneIsAnsweredOnceItIsMade() throws Exception
    {
        SshKey old = create( "sshKeyTest-recreated", KeyType.RSA, "pw" );
        manager.createKey( "sshKeyTest-recreated", KeyType.RSA, 1024, "pw".toCharArray(), true, null, CLIENT );
        SshKey made = null;
        long deadline = System.currentTimeMillis() + 60000;
        while ( made == null && System.currentTimeMillis() < deadline )
        {
            made = manager.finishKeyCreation( "sshKeyTest-recreated" );
            Thread.sleep( 10 );
        }
        assertFalse( Arrays.equals( old.getFingerprint(), made.getFingerprint() ) );
        assertSame( made, manager.getKey( "sshKeyTest-recreated" ) );
    }

    @Test
    void exportedPublicKeyIsRfc4716AndImportsWithTheSameFingerprint() throws Exception
    {
        SshKey key = create( "sshKeyTest-export", KeyType.RSA, "pw" );
        byte[] fingerprint = key.getFingerprint();
        File file = new File( folder, "key.pub" );

        manager.exportKey( "sshKeyTest-export", file.getPath(), false, CLIENT );
        List<String> lines = Files.readAllLines( file.toPath() );
        assertEquals( "---- BEGIN SSH2 PUBLIC KEY ----", lines.get( 0 ) );
        assertEquals( "---- END SSH2 PUBLIC KEY ----", lines.get( lines.size() - 1 ) );
        for ( String line : lines )
        {
            assertTrue( line.length() <= 72 );
        }
        assertThrows( FileExistsException.class, () -> manager.exportKey( "sshKeyTest-export", file.getPath(), false, CLIENT ) );

        // Importing over the existing key passes no licence gate
        SshKey imported = manager.importKey( file.getPath(), "sshKeyTest-export", new char[0], true, null, CLIENT );
        assertArrayEquals( fingerprint, imported.getFingerprint() );
        assertEquals( 1024, imported.getBitStrength() );
        assertEquals( imported, manager.getKey( "sshKeyTest-export" ) );
    }

    @Test
    void importReadsOpenSshAndPemKeyFilesAndRefusesAWrongPassphrase() throws Exception
    {
        create( "sshKeyTest-import", KeyType.DSS, "pw" );
        KeyPairGenerator generator = KeyPairGenerator.getInstance( "RSA" );
        generator.initialize( 2048 );
        KeyPair pair = generator.generateKeyPair();

        File openSsh = new File( folder, "id_rsa" );
        OpenSSHKeyEncryptionContext encryption = new OpenSSHKeyEncryptionContext();
        encryption.setPassword( "file-pw" );
        encryption.setCipherType( "128" );
        encryption.setKdfRounds( 2 );
        try ( OutputStream out = new FileOutputStream( openSsh ) )
        {
            OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey( pair, "test", encryption, out );
        }
        assertThrows( ServerException.class,
                () -> manager.importKey( openSsh.getPath(), "sshKeyTest-import", "wrong".toCharArray(), true, null, CLIENT ) );
        assertEquals( KeyType.DSS, manager.getKey( "sshKeyTest-import" ).getKeyType() );

        SshKey imported = manager.importKey( openSsh.getPath(), "sshKeyTest-import", "file-pw".toCharArray(), true, null, CLIENT );
        assertEquals( KeyType.RSA, imported.getKeyType() );
        assertEquals( 2048, imported.getBitStrength() );
        assertEquals( ( (RSAPublicKey)pair.getPublic() ).getModulus(), ( (RSAPublicKey)imported.getKeyPair().getPublic() ).getModulus() );

        File pem = new File( folder, "key.pem" );
        Files.writeString( pem.toPath(), "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString( pair.getPrivate().getEncoded() )
                + "\n-----END PRIVATE KEY-----\n" );
        SshKey fromPem = manager.importKey( pem.getPath(), "sshKeyTest-import", new char[0], true, null, CLIENT );
        assertArrayEquals( imported.getFingerprint(), fromPem.getFingerprint() );
        assertEquals( pair.getPrivate(), fromPem.getPrivateKey() );
    }

    @Test
    void deletedKeyIsRecoverableButRecoveryIsRefusedByTheLicence() throws Exception
    {
        SshKey key = create( "sshKeyTest-delete", KeyType.RSA, "pw" );
        assertThrows( InvalidPassphraseException.class,
                () -> manager.deleteKey( "sshKeyTest-delete", "wrong".toCharArray(), false, CLIENT ) );
        assertTrue( manager.getKey( "sshKeyTest-delete" ) != null );

        manager.deleteKey( "sshKeyTest-delete", "pw".toCharArray(), false, CLIENT );
        assertNull( manager.getKey( "sshKeyTest-delete" ) );
        KeyImport deleted = null;
        for ( Object row : manager.getDeletedKeys() )
        {
            if ( ( (KeyImport)row ).getAlias().equals( "sshKeyTest-delete" ) )
            {
                deleted = (KeyImport)row;
            }
        }
        assertArrayEquals( key.getFingerprint(), deleted.getFingerprint() );
        assertTrue( manager.checkRecoverablePassphrase( key.getFingerprint(), "pw".toCharArray() ) );
        assertFalse( manager.checkRecoverablePassphrase( key.getFingerprint(), "wrong".toCharArray() ) );

        SshKeyRequest recover = new SshKeyRequest( 13 );
        recover.setList( List.of( deleted ) );
        assertThrows( KeyLimitException.class, () -> new SshKeyExecutor().execute( recover, CLIENT ) );
    }
}
