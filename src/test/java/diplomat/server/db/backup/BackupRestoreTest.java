/*
 * Exercises the datastore's backup, restore, snapshot and merge paths against a started server.
 * The first test writes a partner, a transaction, a user and a config value, takes plain and
 * encrypted backups, a keys file and a data folder written with PartnerStore and UserStore, then
 * hands them to RestoreRun in a separate JVM that reports back through a properties file. That
 * process's own post-restore backup is then compared with the original, field by field. The
 * snapshot test round-trips keys and records through writeBackup and readBackup, and the merge
 * test deletes a transaction and brings it back from a backup.
 */
package diplomat.server.db.backup;

import diplomat.common.ClientConnection;
import diplomat.common.FileCertificateStore;
import diplomat.common.HttpTransport;
import diplomat.common.KeySet;
import diplomat.common.KeyReference;
import diplomat.common.KeyType;
import diplomat.common.Partner;
import diplomat.common.PartnerType;
import diplomat.common.PgpKey;
import diplomat.common.SecretKey;
import diplomat.common.ServerException;
import diplomat.common.SshKey;
import diplomat.common.UserRef;
import diplomat.model.Direction;
import diplomat.server.Codec;
import diplomat.server.ServerPaths;
import diplomat.server.StartedServer;
import diplomat.server.db.diplomat.export.PartnerStore;
import diplomat.server.db.diplomat.export.UserStore;
import diplomat.server.db.keys.BackupData;
import diplomat.server.db.keys.TransactionDatastore;
import diplomat.server.managers.ConfigManager;
import diplomat.server.managers.PartnerManager;
import diplomat.server.managers.TransactionManager;
import diplomat.server.managers.UserDataManager;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Backup, restore and merge of the datastore. Restores run in a process of their own
 * (RestoreRun), since a restore replaces the whole datastore of the server it runs in.
 */
class BackupRestoreTest
{
    private static final ClientConnection SYSTEM = ClientConnection.SYSTEM;

    @Test
    void backupRestoresIntoAnEmptyDatastore() throws Exception
    {
        // Each test calls this before touching any manager or the datastore.
        StartedServer.get();
        // One record of each kind the restore must bring back: a partner, a transaction with a
        // description and a do-not-run schedule, a user, and prune days of 41, all checked at the
        // end.
        PartnerManager.getInstance().addPartner( partner( "backupRestorePartner" ), false, SYSTEM );
        KeyReference transaction = TransactionManager.getInstance().createTransaction( Direction.OUTBOUND, "backupRestoreTx", false, SYSTEM );
        transaction.setDescription( "restored as written" );
        transaction.getSchedule().setDoNotRun( true );
        TransactionManager.getInstance().updateTransaction( transaction, SYSTEM );
        UserDataManager.getInstance().createUser( new UserRef(), "backupRestoreUser", "secret".toCharArray(), SYSTEM );
        ConfigManager.getInstance().setDaysPrune( 41, SYSTEM );

        File dir = Files.createTempDirectory( "backupRestore" ).toFile();
        TransactionDatastore datastore = TransactionDatastore.getInstance();
        // backup returns the path of the file it wrote.
        File plain = new File( datastore.backup( dir.getPath(), "plain.xml", false, null, SYSTEM ) );
        File encrypted;
        // Encryption is switched on only inside the try; finally turns it off again so later
        // backups on the shared server are plain.
        ConfigManager.getInstance().getBackupSettings().setEncryptionEnabled( true );
        try
        {
            // Without a key the encrypted backup fails, and leaves no plain copy in the temp folder.
            List temp = Arrays.asList( ServerPaths.getTempDirectory().list() );
            assertThrows( ServerException.class, () -> datastore.backup( dir.getPath(), "noKey.xml", false, null, SYSTEM ) );
            assertEquals( temp, Arrays.asList( ServerPaths.getTempDirectory().list() ) );
            // Once a key is set, the same call succeeds.
            ConfigManager.getInstance().getBackupSettings().setEncryptionKey( "backup key" );
            encrypted = new File( datastore.backup( dir.getPath(), "encrypted.xml", false, null, SYSTEM ) );
        }
        finally
        {
            ConfigManager.getInstance().getBackupSettings().setEncryptionEnabled( false );
        }
        // isEncryptedFile must tell the plain file from the encrypted one.
        assertFalse( datastore.isEncryptedFile( plain ) );
        assertTrue( datastore.isEncryptedFile( encrypted ) );
        // A BackupData holding one PGP key, written directly; the restoring process expects both
        // restoring and merging it to be refused by the license's limit.
        File keys = new File( dir, "keys.xml" );
        BackupData withKey = new BackupData();
        withKey.setVersion( "Trial 6.0" );
        withKey.getPgpKeys().add( pgpKey() );
        datastore.getDatastore().writeBackup( withKey, keys );

        // A data folder with one partner and user id 0007; RestoreRun reports on it under the
        // property preV50.
        File data = new File( dir, "data" );
        data.mkdirs();
        new PartnerStore( data ).writePartners( List.of( partner( "preV50Partner" ) ) );
        UserRef oldUser = new UserRef();
        oldUser.setId( "0007" );
        oldUser.setName( "preV50User" );
        new UserStore( data ).writeFile( List.of( oldUser ) );

        // Most properties hold "ok" or the error text of one restore attempt; "again" names the
        // backup the new process took after restoring.
        Properties result = restoreInNewServer( dir, plain, encrypted, "backup key", keys );
        assertEquals( "true", result.getProperty( "preV50" ) );
        // The encrypted backup fails without a password and with a wrong one, then restores with
        // "backup key".
        assertTrue( result.getProperty( "noKey" ).contains( "Password not specified" ) );
        assertTrue( result.getProperty( "wrongKey" ).contains( "Wrong password" ) );
        assertEquals( "ok", result.getProperty( "rightKey" ) );
        assertEquals( "ok", result.getProperty( "plain" ) );
        // A restore while users are connected is refused with UsersConnectedException.
        assertTrue( result.getProperty( "connected" ).startsWith( "UsersConnectedException" ) );
        assertTrue( result.getProperty( "keys" ).contains( "than the current license allows" ), result.getProperty( "keys" ) );
        assertTrue( result.getProperty( "mergeKeys" ).contains( "current license allows" ), result.getProperty( "mergeKeys" ) );
        // RestoreRun reports that exactly one safety backup was made.
        assertEquals( "1", result.getProperty( "safetyBackups" ) );

        // The new server's own backup after the restore holds the same records.
        BackupData before = datastore.getDatastore().readBackup( plain );
        BackupData after = datastore.getDatastore().readBackup( new File( result.getProperty( "again" ) ) );
        // Both sides are sorted by id first, since the two backups may list records in different
        // orders.
        assertFieldsEqual( "partners", byId( before.getPartners() ), byId( after.getPartners() ) );
        assertFieldsEqual( "transactions", byId( before.getTransactions() ), byId( after.getTransactions() ) );
        assertFieldsEqual( "users", byId( before.getUserData() ), byId( after.getUserData() ) );
        // The cache directory is left out of the configuration comparison by setting it to null on
        // both sides.
        before.getConfiguration().setCacheDirectory( null );
        after.getConfiguration().setCacheDirectory( null );
        assertFieldsEqual( "configuration", before.getConfiguration(), after.getConfiguration() );
        // Finds the restored transaction by id; it must be enabled and keep its description.
        KeyReference restored = (KeyReference)after.getTransactions().stream().filter( t -> ( (KeyReference)t ).getId().equals( "backupRestoreTx" ) ).findFirst().get();
        assertTrue( restored.isEnabled() );
        assertEquals( "restored as written", restored.getDescription() );
        // getDaysPrune is reached through FileCertificateStore, so the restored configuration must
        // be of that type.
        assertEquals( 41, ( (FileCertificateStore)after.getConfiguration() ).getDaysPrune() );
    }

    @Test
    void snapshotHoldsKeysAsWritten() throws Exception
    {
        StartedServer.get();
        // A real 2048-bit RSA pair, so assertFieldsEqual can compare both halves by their encoded
        // bytes.
        KeyPairGenerator generator = KeyPairGenerator.getInstance( "RSA" );
        generator.initialize( 2048 );
        SshKey sshKey = new SshKey();
        sshKey.setId( "snapshotSshKey" );
        sshKey.setKeyType( KeyType.RSA );
        sshKey.setBitStrength( 2048 );
        sshKey.setKeyPair( generator.generateKeyPair() );
        // A secret PGP key, stored next to the public one from pgpKey().
        SecretKey secretKey = new SecretKey();
        secretKey.setName( "Snapshot <pair@example.com>" );
        secretKey.setIdLong( 77L );
        secretKey.setKeyData( new byte[] { 9, 8, 7 } );
        BackupData data = new BackupData();
        data.setVersion( "Trial 6.0" );
        data.getPgpKeys().addAll( Arrays.asList( pgpKey(), secretKey ) );
        data.getSshKeys().add( sshKey );
        data.getPartners().add( partner( "snapshotPartner" ) );
        data.getTransactions().add( new KeyReference( Direction.INBOUND, "snapshotTx" ) );

        File file = File.createTempFile( "snapshot", ".xml" );
        TransactionDatastore.getInstance().getDatastore().writeBackup( data, file );
        BackupData read = TransactionDatastore.getInstance().getDatastore().readBackup( file );
        // Every non-static, non-transient field of the read-back data must equal the written one.
        assertFieldsEqual( "snapshot", data, read );
        // The file holds two PGP keys and one SSH key, yet each of the two counts read back is 1.
        assertEquals( 1, read.getKeyCount() );
        assertEquals( 1, read.getKeyPairCount() );

        // The SSH private key is not in the file as it is; a file that holds it only encoded still reads.
        String text = Files.readString( file.toPath() );
        // encoded is the Codec text of the private key; the written file must not contain it.
        String encoded = Codec.encode( sshKey.getKeyPair().getPrivate().getEncoded() );
        assertFalse( text.contains( encoded ) );
        // Replaces the text of the first privateKeyspecData element with the encoded form; reading
        // the edited file must still give the same objects.
        Files.writeString( file.toPath(), text.replaceFirst( "<privateKeyspecData>[^<]*<", "<privateKeyspecData>" + encoded + "<" ) );
        assertFieldsEqual( "encoded snapshot", data, TransactionDatastore.getInstance().getDatastore().readBackup( file ) );

        // A snapshot that cannot be written whole, here on a full device, is an error.
        assertThrows( ServerException.class, () -> TransactionDatastore.getInstance().getDatastore().writeBackup( data, new File( "/dev/full" ) ) );
    }

    @Test
    void mergeReportsConflictingKeysAndAddsRecords() throws Exception
    {
        StartedServer.get();
        TransactionManager transactions = TransactionManager.getInstance();
        transactions.createTransaction( Direction.INBOUND, "mergeTx", false, SYSTEM );
        TransactionDatastore datastore = TransactionDatastore.getInstance();
        File dir = Files.createTempDirectory( "merge" ).toFile();
        // Backs up only the transactions named in the set, here mergeTx, with no file name given.
        File file = new File( datastore.backup( dir.getPath(), null, false, new java.util.HashSet( List.of( "mergeTx" ) ), SYSTEM ) );
        // hasConflictingKeys reports true while mergeTx still exists in the datastore.
        assertTrue( datastore.hasConflictingKeys( file, null ) );

        transactions.deleteTransaction( "mergeTx", SYSTEM );
        assertNull( transactions.getTransaction( "mergeTx" ) );
        // After the delete, merge must bring mergeTx back from the file, enabled.
        datastore.merge( file, null, null, false, false, false, SYSTEM );
        assertNotNull( transactions.getTransaction( "mergeTx" ) );
        assertTrue( transactions.getTransaction( "mergeTx" ).isEnabled() );
    }

    private static Partner partner( String id )
    {
        // External partner with an empty KeySet and an HttpTransport.
        Partner partner = new Partner();
        partner.setId( id );
        partner.setType( PartnerType.EXTERNAL );
        partner.setKeyPair( new KeySet() );
        partner.setTransport( new HttpTransport() );
        return partner;
    }

    private static PgpKey pgpKey()
    {
        PgpKey key = new PgpKey();
        key.setName( "Snapshot <public@example.com>" );
        key.setIdLong( 0x1234ABCD5678EF01L );
        key.setKeyData( new byte[] { 1, 2, 3 } );
        return key;
    }

    private static Properties restoreInNewServer( File dir, File plain, File encrypted, String key, File keys ) throws Exception
    {
        // The child process writes its results to result.properties; if it never does, loading
        // below fails.
        File out = new File( dir, "result.properties" );
        // Starts the JVM under java.home with this test's class path, running RestoreRun with six
        // arguments: data folder, plain and encrypted backups, password, keys file and output
        // file; its output and errors go to restore.log.
        Process process = new ProcessBuilder( new File( System.getProperty( "java.home" ), "bin/java" ).getPath(),
                "-cp", System.getProperty( "java.class.path" ), RestoreRun.class.getName(),
                new File( dir, "data" ).getPath(), plain.getPath(), encrypted.getPath(), key, keys.getPath(), out.getPath() )
                .redirectErrorStream( true ).redirectOutput( new File( dir, "restore.log" ) ).start();
        // The process must end within 180 seconds or the test fails.
        assertTrue( process.waitFor( 180, TimeUnit.SECONDS ) );
        Properties result = new Properties();
        try ( FileInputStream in = new FileInputStream( out ) )
        {
            result.load( in );
        }
        return result;
    }

    private static List byId( List records )
    {
        // Sorts a copy by CertificateInfo id, leaving the input list unchanged; a record that
        // isn't a CertificateInfo fails the cast.
        List sorted = new ArrayList( records );
        sorted.sort( Comparator.comparing( r -> ( (diplomat.common.CertificateInfo)r ).getId() ) );
        return sorted;
    }

    /** Field by field, down to the values. */
    private static void assertFieldsEqual( String path, Object expected, Object actual ) throws Exception
    {
        // If either side is null, both must be null.
        if ( expected == null || actual == null )
        {
            assertEquals( expected, actual, path );
            return;
        }
        Class type = expected.getClass();
        // Classes must match exactly, so a subclass on one side fails here.
        assertEquals( type, actual.getClass(), path );
        if ( expected instanceof Collection )
        {
            // Collections are compared element by element in iteration order, so the same elements
            // in a different order fail.
            Object[] a = ( (Collection)expected ).toArray(), b = ( (Collection)actual ).toArray();
            assertEquals( a.length, b.length, path );
            for ( int i = 0; i < a.length; i++ )
            {
                assertFieldsEqual( path + "[" + i + "]", a[i], b[i] );
            }
        }
        else if ( type.isArray() )
        {
            assertEquals( Array.getLength( expected ), Array.getLength( actual ), path );
            for ( int i = 0; i < Array.getLength( expected ); i++ )
            {
                assertFieldsEqual( path + "[" + i + "]", Array.get( expected, i ), Array.get( actual, i ) );
            }
        }
        else if ( expected instanceof java.security.KeyPair )
        {
            // A key pair is compared half by half, and each half then as a Key by its encoded
            // bytes.
            assertFieldsEqual( path + ".public", ( (java.security.KeyPair)expected ).getPublic(), ( (java.security.KeyPair)actual ).getPublic() );
            assertFieldsEqual( path + ".private", ( (java.security.KeyPair)expected ).getPrivate(), ( (java.security.KeyPair)actual ).getPrivate() );
        }
        else if ( expected instanceof Key )
        {
            assertArrayEquals( ( (Key)expected ).getEncoded(), ( (Key)actual ).getEncoded(), path );
        }
        else if ( type.getName().startsWith( "java." ) || type.isEnum() )
        {
            assertEquals( expected, actual, path );
        }
        else
        {
            // Otherwise walks each class from the object's own up to Object and recurses into
            // every instance field that is not transient, with setAccessible opening private ones.
            for ( Class c = type; c != null; c = c.getSuperclass() )
            {
                for ( Field field : c.getDeclaredFields() )
                {
                    if ( !Modifier.isStatic( field.getModifiers() ) && !Modifier.isTransient( field.getModifiers() ) )
                    {
                        field.setAccessible( true );
                        assertFieldsEqual( path + "." + field.getName(), field.get( expected ), field.get( actual ) );
                    }
                }
            }
        }
    }
}
