/*
 * Drives certificate handling through SslCertificateExecutor with numeric request types, on the
 * shared started server, using a PEM file written once into a temporary folder. The tests import,
 * list, fetch, check and delete a certificate. They show that a duplicate id is refused unless the
 * overwrite flag is set, that a file with no certificate inside is refused, and that deleting a
 * certificate removes the partners that name it. Every id starts with certificateTest-, so the
 * cleanup after all tests can find what they left behind.
 */
package diplomat.server.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import diplomat.common.ClientConnection;
import diplomat.common.DatabaseDestination;
import diplomat.common.EmptyResponse;
import diplomat.common.ManagedCertificate;
import diplomat.common.Partner;
import diplomat.common.PartnerRequest;
import diplomat.common.ServerException;
import diplomat.common.SslCertificateRequest;
import diplomat.common.exceptions.DuplicateIdException;
import diplomat.server.StartedServer;

import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * SSL certificates, through the requests the server's listener hands to its executor.
 */
class CertificateManagerTest
{
    /**
     * The connection on whose behalf each request runs.
     */
    private static final ClientConnection CLIENT = new ClientConnection( "certificateTest", "localhost" );

    // A self-signed EC certificate for CN=k6.test
    private static final String CERTIFICATE = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBezCCASGgAwIBAgIUAm0TpqwHGrNyI1p/THmSCIC2noMwCgYIKoZIzj0EAwIw\n"
            + "EjEQMA4GA1UEAwwHazYudGVzdDAgFw0yNjEyMTcxMDE0MTVaGA8yMTI2MTEyMzEw\n"
            + "MTQxNVowEjEQMA4GA1UEAwwHazYudGVzdDBZMBMGByqGSM49AgEGCCqGSM49AwEH\n"
            + "A0IABMq8YKlu5bu78E6a2L7hABwuBUr0g5OP756UixHi5dWU3KGqTmTJDHOGXeEy\n"
            + "QOOHoC70GO+8wJfgcAr7Q/tpu/CjUzBRMB0GA1UdDgQWBBSh27U8jJrXv7I8zBmp\n"
            + "LVED0KX6OTAfBgNVHSMEGDAWgBSh27U8jJrXv7I8zBmpLVED0KX6OTAPBgNVHRMB\n"
            + "Af8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIQDd0yqdSq8T6Zr4FVtUbpMy2s68\n"
            + "RiBcFZKSjQabcNsNdwIgVX/tupSNJGAzqn+BTsP6sCzlBo5DjEcNToTk2JNNAxM=\n"
            + "-----END CERTIFICATE-----\n";

    /**
     * Static so that the file written in startServer stays available to every test.
     */
    @TempDir
    static File folder;

    private static File certificateFile;

    @BeforeAll
    static void startServer() throws Exception
    {
        StartedServer.get();
        certificateFile = new File( folder, "server.pem" );
        Files.writeString( certificateFile.toPath(), CERTIFICATE );
    }

    /** Leaves no certificate of this test in the shared server. */
    @AfterAll
    static void deleteCertificates()
    {
        // Runs once after all tests, so it also removes certificates left by a test that failed
        // halfway; type 1 is the request the first test shows deleting a certificate.
        for ( Object certificate : CertificateManager.getInstance().getCertificates() )
        {
            if ( ( (ManagedCertificate)certificate ).getId().startsWith( "certificateTest-" ) )
            {
                send( 1, null, ( (ManagedCertificate)certificate ).getId(), false );
            }
        }
    }

    /**
     * Each call builds a fresh executor and request and returns the executor's answer as it comes.
     */
    private static Serializable send( int type, String file, String id, boolean overwrite )
    {
        return new SslCertificateExecutor().execute( new SslCertificateRequest( type, file, id, overwrite ), CLIENT );
    }

    @Test
    void certificateIsImportedListedOpenedAndDeleted()
    {
        ManagedCertificate imported = (ManagedCertificate)send( 7, certificateFile.getPath(), "certificateTest-job", false );
        // The type 7 import returns the stored certificate, whose subject is read from the PEM
        // file.
        assertEquals( "CN=k6.test", imported.getCertificate().getSubjectX500Principal().getName() );
        assertTrue( ( (List)send( 3, null, null, false ) ).contains( imported ) );
        assertEquals( imported.getCertificate(), ( (ManagedCertificate)send( 5, null, "certificateTest-job", false ) ).getCertificate() );
        // Type 2 answers whether the id exists: TRUE here, and FALSE once type 1 has removed it,
        // after which the type 5 fetch throws.
        assertEquals( Boolean.TRUE, send( 2, null, "certificateTest-job", false ) );

        assertTrue( send( 1, null, "certificateTest-job", false ) instanceof EmptyResponse );
        assertEquals( Boolean.FALSE, send( 2, null, "certificateTest-job", false ) );
        assertThrows( ServerException.class, () -> send( 5, null, "certificateTest-job", false ) );
    }

    @Test
    void duplicateIdIsRefusedUnlessReplacedAndAFileThatIsNoCertificateIsRefused() throws Exception
    {
        send( 7, certificateFile.getPath(), "certificateTest-dup", false );
        // Type 8 with an id already in use is refused, and so is a type 7 import without the
        // overwrite flag.
        assertThrows( DuplicateIdException.class, () -> send( 8, null, "certificateTest-dup", false ) );
        assertThrows( DuplicateIdException.class, () -> send( 7, certificateFile.getPath(), "certificateTest-dup", false ) );
        // The type 6 count stays the same after an import with overwrite set, so the entry is
        // replaced rather than a second one added.
        int count = (Integer)send( 6, null, null, false );
        send( 7, certificateFile.getPath(), "certificateTest-dup", true );
        assertEquals( count, send( 6, null, null, false ) );

        File text = new File( folder, "text.pem" );
        Files.writeString( text.toPath(), "-----BEGIN CERTIFICATE-----\nbm90IGEgY2VydGlmaWNhdGU=\n-----END CERTIFICATE-----\n" );
        // PEM framing alone is not enough: content that does not parse as a certificate is refused
        // and leaves no entry under the id.
        assertThrows( ServerException.class, () -> send( 7, text.getPath(), "certificateTest-text", false ) );
        assertEquals( Boolean.FALSE, send( 2, null, "certificateTest-text", false ) );
    }

    @Test
    void deletingACertificateDeletesThePartnersThatPinIt()
    {
        send( 7, certificateFile.getPath(), "certificateTest-pinned", false );
        // The partner's destination names the certificate by id; the cast below expects the
        // partner from PartnerManagerTest to use a DatabaseDestination.
        Partner partner = PartnerManagerTest.partner( "certificateTest-partner" );
        ( (DatabaseDestination)partner.getTransport() ).getDirectorySpec().setCertificateId( "certificateTest-pinned" );
        PartnerRequest add = new PartnerRequest( 8 );
        add.setPartner( partner );
        new PartnerExecutor().execute( add, CLIENT );

        // Partner request 7, with the certificate id as its tag, lists the partners that use the
        // certificate.
        PartnerRequest usedBy = new PartnerRequest( 7 );
        usedBy.setTag( "certificateTest-pinned" );
        assertEquals( List.of( partner ), new PartnerExecutor().execute( usedBy, CLIENT ) );

        // Deleting the certificate takes the partner with it, so afterwards no partner is listed
        // for the id.
        send( 1, null, "certificateTest-pinned", false );
        assertNull( PartnerManager.getInstance().getPartner( "certificateTest-partner" ) );
        assertEquals( List.of(), new PartnerExecutor().execute( usedBy, CLIENT ) );
    }
}
