/*
 * Runs transactions in the started server between test servers on the loopback address and checks
 * the results. The sources are FTP and HTTP; the destinations are SFTP, a cloud target written to
 * a folder, local folders and an e-mail recipient. The checks cover the moved files, the summary
 * mail, the audit records, login failures and cancels. Class setup starts a GreenMail SMTP server,
 * points the configuration's SMTP setting at it, and adds an administrator who is told of
 * successes; teardown removes that administrator. Each test goes through start, which saves a
 * definition with administrator notification and a business recipient and runs it at once; run
 * also waits for a successful end, and summary polls the administrator's mailbox by subject.
 */
package diplomat.server.transactions;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import diplomat.common.AuditRecord;
import diplomat.common.ClientConnection;
import diplomat.common.CloudSpec;
import diplomat.common.DatabaseDestination;
import diplomat.common.DatabaseSpec;
import diplomat.common.FtpSpec;
import diplomat.common.FtpTransport;
import diplomat.common.JobHistoryRecord;
import diplomat.common.KeyReference;
import diplomat.common.Transport;
import diplomat.model.ConnectionType;
import diplomat.model.Direction;
import diplomat.model.JobCompletionStatus;
import diplomat.model.NotificationRecipient;
import diplomat.model.TextSearchFilter;
import diplomat.server.JobRegistry;
import diplomat.server.StartedServer;
import diplomat.server.agent.Jobs;
import diplomat.server.agent.TestServers;
import diplomat.server.db.audit.xml.XmlAuditDatabase;
import diplomat.server.ftp.FtpSettings;
import diplomat.server.job.JobHistoryManager;
import diplomat.server.job.JobScheduler;
import diplomat.server.job.Transaction;
import diplomat.server.managers.ConfigManager;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Transactions run now in the started server between servers on 127.0.0.1 (FTP to SFTP, HTTP to
 * the cloud stand-in and to an e-mail recipient); each run's summary reaches the administrator
 * that the settings list and the definition asks for.
 */
class RemoteRunTest
{
    /**
     * One temporary directory is shared by every test, because the field is static, so each test
     * passes distinct names to dir to keep its folders apart.
     */
    @TempDir
    static File tmp;

    /**
     * Started once for the class; summary and the attachment checks read the messages it has
     * received.
     */
    static GreenMail mail;
    /**
     * Kept as one instance so that stop removes from the shared administrator list the same object
     * that start added.
     */
    static NotificationRecipient admin = new NotificationRecipient();
    static JobScheduler jobs;

    @BeforeAll
    static void start() throws Exception
    {
        StartedServer.get();
        jobs = JobScheduler.getInstance();
        // The field is static, so the zero delay holds for every later test in this JVM; it lets
        // the repeated FTP logins of the wrong-password test happen without waiting.
        FtpSettings.retryDelaySeconds = 0;
        // Port 0 with dynamicPort lets GreenMail take a free port, which the SMTP setting below
        // reads back through getSmtp.
        mail = new GreenMail( new ServerSetup( 0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP ).dynamicPort() );
        mail.start();
        // The settings: the SMTP server (no request sets it) and an administrator told of successes
        Jobs.set( ConfigManager.getInstance().getConfiguration(), "smtpServer", TestServers.mailServer( mail.getSmtp().getPort(), "", "" ) );
        admin.setAddress( "admin@localhost" );
        // Only the success option is set, which is enough for the successful runs whose summaries
        // the tests read from this mailbox.
        admin.getNotificationOptions().setSuccess( true );
        // The administrator list belongs to the server's shared settings, which is why stop has to
        // remove this entry again.
        ConfigManager.getInstance().getNotificationSettings().getAdministrators().add( admin );
    }

    @AfterAll
    static void stop()
    {
        ConfigManager.getInstance().getNotificationSettings().getAdministrators().remove( admin );
        mail.stop();
    }

    @Test
    void aRunFromAnFtpSourceToAnSftpDestinationMovesTheMatchingFiles() throws Exception
    {
        File ftpHome = dir( "ftp" ), sftpHome = dir( "sftp" );
        Jobs.write( ftpHome, "a.txt", "alpha" );
        Jobs.write( ftpHome, "b.dat", "beta" );
        FtpServer ftp = TestServers.ftp( ftpHome, null, false, null );
        // The SFTP server gets its own file under tmp for the host key, next to the home folder it
        // serves.
        SshServer sftp = TestServers.sftp( sftpHome, new File( tmp, "host.ser" ) );
        try
        {
            // In active mode, with the configuration's any data port
            FtpTransport active = TestServers.ftpSpec( ConnectionType.FTP, TestServers.port( ftp ), "secret", false, null );
            active.getFtpSpec().setPassive( false );
            // Only *.txt matches, so a.txt ("alpha", 5 bytes) moves and b.dat stays behind; the
            // SFTP home must then list exactly one file.
            run( "RemoteRunFtp", active, TestServers.ftpSpec( ConnectionType.SFTP, sftp.getPort(), "secret", false, null ), "*.txt" );
        }
        finally
        {
            // The servers are stopped in finally so that a failed run does not leave them holding
            // their ports for later tests.
            ftp.stop();
            sftp.stop( true );
        }
        assertArrayEquals( new String[] { "a.txt" }, sftpHome.list() );
        assertEquals( "alpha", Files.readString( new File( sftpHome, "a.txt" ).toPath() ) );
        String summary = summary( "RemoteRunFtp" );
        // The summary names each moved file with its size in bytes, here 5 for "alpha".
        assertTrue( summary.contains( "a.txt (5 bytes)" ) );
        assertTrue( summary.contains( "Outcome: SUCCESSFUL" ), summary );
    }

    /**
     * HTTP lists no folder: the source's files are the ones the filters name, and a named file
     * that is not there is not found. A business recipient is not mailed without its licence flag.
     */
    @Test
    void aRunFromAnHttpSourceReachesTheCloudStandInAndAnEmailRecipient() throws Exception
    {
        // The bucket folder is not created here; after the run it must list report.txt, so the run
        // itself creates it.
        File web = dir( "web" ), bucket = new File( tmp, "bucket" );
        Jobs.write( web, "report.txt", "to the cloud" );
        CloudSpec cloud = new CloudSpec();
        // The cloud spec's target is cast to DatabaseSpec, whose name and location send the upload
        // into the bucket folder.
        DatabaseSpec target = (DatabaseSpec)cloud.getTarget();
        target.setName( "bucket" );
        target.setLocation( bucket.getPath() );
        FtpSpec email = new FtpSpec();
        // An FtpSpec carrying a recipient address acts as the e-mail destination; the file reaches
        // that address through GreenMail as an attachment.
        email.getRecipientAddresses().add( "inbox@example.com" );
        HttpServer http = TestServers.http( web );
        try
        {
            // report.txt is served from the web folder and missing.txt is not, yet run still
            // requires a SUCCESSFUL end.
            run( "RemoteRunCloud", TestServers.httpSpec( http.getAddress().getPort(), "secret" ), cloud, "report.txt", "missing.txt" );
            run( "RemoteRunEmail", TestServers.httpSpec( http.getAddress().getPort(), "secret" ), email, "report.txt" );
        }
        finally
        {
            // stop(0) closes the HttpServer without waiting for open exchanges.
            http.stop( 0 );
        }
        assertArrayEquals( new String[] { "report.txt" }, bucket.list() );
        assertEquals( "to the cloud", Files.readString( new File( bucket, "report.txt" ).toPath() ) );
        MimeMessage sent = mail.getReceivedMessagesForDomain( "inbox@example.com" )[0];
        // Body part 1 of the multipart message is the attachment, and its name and content must
        // match the served file.
        BodyPart attached = ( (MimeMultipart)sent.getContent() ).getBodyPart( 1 );
        assertEquals( "report.txt", attached.getFileName() );
        assertEquals( "to the cloud", new String( attached.getInputStream().readAllBytes() ) );
        // "to the cloud" is 12 bytes, and both runs' summaries must report that size.
        assertTrue( summary( "RemoteRunCloud" ).contains( "report.txt (12 bytes)" ) );
        assertTrue( summary( "RemoteRunEmail" ).contains( "report.txt (12 bytes)" ) );
        assertEquals( 0, mail.getReceivedMessagesForDomain( "business@example.com" ).length );
    }

    /**
     * A run's audit record names its partners and where their files are: a local folder's folder,
     * an FTP server's host, port and account. The licence keeps the audit trail off, so the records
     * go to the XML store as the run hands them over past that gate.
     */
    @Test
    void aRunsAuditRecordNamesItsPartnersAndWhereTheirFilesAre() throws Exception
    {
        File in = dir( "audit-in" ), out = dir( "audit-out" ), ftpHome = dir( "audit-ftp" );
        Jobs.write( in, "a.txt", "alpha" );
        Jobs.write( ftpHome, "b.txt", "beta" );
        FtpServer ftp = TestServers.ftp( ftpHome, null, false, null );
        int port = TestServers.port( ftp );
        try
        {
            // The local run reads and writes plain folders built by folder; the FTP run writes
            // into the same out folder.
            run( "AuditLocal", folder( in ), folder( out ), "*.txt" );
            run( "AuditFtp", TestServers.ftpSpec( ConnectionType.FTP, port, "secret", false, null ), folder( out ), "*.txt" );
        }
        finally
        {
            ftp.stop();
        }
        // A new XML store under tmp/audit; initialize is called on it before any record is added.
        XmlAuditDatabase store = new XmlAuditDatabase( new File( tmp, "audit" ) );
        store.initialize( null );
        for ( String id : List.of( "AuditLocal", "AuditFtp" ) )
        {
            Transaction job = jobs.getJob( id ).getJob();
            // Each finished job's audit record is given an end time and the job's outcome, then
            // handed to the store together with the job.
            job.getAuditRecord().setEndTime( new Date() );
            job.getAuditRecord().setOutcome( job.getOutcome() );
            store.addTransaction( job.getAuditRecord(), job );
        }

        // Records are found by the source partner id, which is the transaction id with .src
        // appended, just as the destination partner id ends in .dst.
        AuditRecord local = (AuditRecord)store.getTransactions( List.of( new TextSearchFilter( "AuditLocal.src" ) ), false ).get( 0 );
        assertEquals( "AuditLocal.dst", local.getDestPartnerId() );
        assertEquals( in.getPath(), local.getSourceFileLocation() );
        assertEquals( out.getPath(), local.getDestFileLocation() );
        List found = store.getTransactions( List.of( new TextSearchFilter( "AuditFtp.src" ) ), false );
        AuditRecord remote = (AuditRecord)found.get( 0 );
        // Exactly one record may match AuditFtp.src, so the AuditLocal record is not caught by
        // that search.
        assertEquals( 1, found.size() );
        assertEquals( "127.0.0.1", remote.getSourceServerAddress() );
        assertEquals( port, remote.getSourceServerPort() );
        assertEquals( "alice", remote.getSourceServerAccount() );
        assertEquals( out.getPath(), remote.getDestFileLocation() );
    }

    /**
     * Builds a folder endpoint: a DatabaseDestination whose directory spec names dir. The audit
     * test uses it both as a source and as a destination.
     */
    private static DatabaseDestination folder( File dir )
    {
        DatabaseDestination folder = new DatabaseDestination();
        folder.getDirectorySpec().setDirectory( dir.getPath() );
        return folder;
    }

    /**
     * A wrong password fails the run: the FTP source is not tried again once its connection
     * failed, and the message names it by its id; the HTTP server's refusal is no "not found".
     */
    @Test
    void aWrongPasswordFailsARunFromAnFtpOrAnHttpSource() throws Exception
    {
        FtpServer ftp = TestServers.ftp( dir( "ftpLocked" ), null, false, null );
        HttpServer http = TestServers.http( dir( "webLocked" ) );
        try
        {
            Transport ftpLocked = TestServers.ftpSpec( ConnectionType.FTP, TestServers.port( ftp ), "wrong", false, null );
            Transport httpLocked = TestServers.httpSpec( http.getAddress().getPort(), "wrong" );
            // Each locked transport is both source and destination, so the run fails when it
            // connects to its source.
            start( "RemoteRunFtpLocked", ftpLocked, ftpLocked, "*.txt" );
            start( "RemoteRunHttpLocked", httpLocked, httpLocked, "report.txt" );
            TransactionRunTest.waitForEnd( "RemoteRunFtpLocked" );
            TransactionRunTest.waitForEnd( "RemoteRunHttpLocked" );
            // The server's failed-login count must equal FtpSettings.connectRetries; the
            // connection is tried that many times and the source is not opened again afterwards.
            assertEquals( FtpSettings.connectRetries, ( (DefaultFtpServer)ftp ).getServerContext().getFtpStatistics().getTotalFailedLoginNumber() );
        }
        finally
        {
            ftp.stop();
            http.stop( 0 );
        }
        assertEquals( JobCompletionStatus.ERROR, jobs.getJobCompletionStatus( "RemoteRunFtpLocked", false ) );
        // The message names the failed source by its partner id, the transaction id plus .src.
        assertTrue( jobs.getJobMessage( "RemoteRunFtpLocked" ).contains( "Cannot connect to source RemoteRunFtpLocked.src" ) );
        assertEquals( JobCompletionStatus.ERROR, jobs.getJobCompletionStatus( "RemoteRunHttpLocked", false ) );
    }

    /**
     * A cancel while the pre-transfer command runs ends the command's processes; one while a file
     * is uploaded lets the upload end. Either way the history holds the job as cancelled.
     */
    @Test
    void aCancelDuringThePreTransferCommandOrTheDeliveryEndsTheJobAsCancelled() throws Exception
    {
        File from = dir( "cancelFrom" );
        Jobs.write( from, "a.txt", "alpha" );
        KeyReference command = TransactionRunTest.define( "RemoteRunCancelCommand", Direction.OUTBOUND, from, from, "*.txt" );
        // The command text also serves as a marker: sleeping looks for it in every process's
        // command line, so it must not match any other process.
        command.getPreTransferCommand().setCommandText( "sleep 29.7" );
        TransactionRunTest.save( command );
        jobs.runTransactionById( "RemoteRunCancelCommand", ClientConnection.SYSTEM );
        // Polls up to 100 times, 100 ms apart (about 10 seconds), until the command's process
        // shows up, so the cancel falls while the command runs.
        for ( int i = 0; i < 100 && !sleeping(); i++ )
        {
            Thread.sleep( 100 );
        }
        jobs.setJobSuspended( "RemoteRunCancelCommand", false );
        TransactionRunTest.waitForEnd( "RemoteRunCancelCommand" );
        // Left alone, the sleep would last almost 30 seconds, so finding it gone right after the
        // end shows that the cancel ended it.
        assertFalse( sleeping() );
        assertEquals( JobCompletionStatus.CANCELLED, completed( "RemoteRunCancelCommand" ).getJobCompletionStatus() );

        // An HTTP server that holds the upload until the job is cancelled, the file not there before
        CompletableFuture<Void> uploading = new CompletableFuture<>(), cancelled = new CompletableFuture<>();
        HttpServer http = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
        // Every request blocks in this handler until the test completes cancelled, or until 20
        // seconds pass, so the upload is still open when the cancel arrives.
        http.createContext( "/", exchange -> {
            uploading.complete( null );
            cancelled.completeOnTimeout( null, 20, TimeUnit.SECONDS ).join();
            // A PUT gets 201 and any other method gets 404, so a check for the file before the
            // upload finds it absent.
            exchange.sendResponseHeaders( exchange.getRequestMethod().equals( "PUT" ) ? 201 : 404, -1 );
            exchange.close();
        } );
        http.start();
        try
        {
            // The source reuses the command definition's folder transport and its a.txt; the
            // destination is the blocking HTTP server.
            start( "RemoteRunCancelDelivery", command.getSourcePartner().getTransport(), TestServers.httpSpec( http.getAddress().getPort(), "secret" ), "*.txt" );
            // Waits until a request has reached the handler, so that the cancel lands during
            // delivery.
            uploading.get( 30, TimeUnit.SECONDS );
            // The job's thread is looked up before the cancel, while the job can still be fetched,
            // because the loop below needs it.
            Thread thread = JobRegistry.getInstance().getThread( jobs.getJob( "RemoteRunCancelDelivery" ).getJob() );
            jobs.setJobSuspended( "RemoteRunCancelDelivery", false );
            // Releasing the handler lets the upload finish, as a cancel during delivery is meant
            // to allow.
            cancelled.complete( null );
            // The cancel's interrupt may reach the job as late as its last history write
            while ( thread.isAlive() )
            {
                // Interrupts again and again with no pause until the thread exits, so an interrupt
                // is pending wherever the job next checks for one.
                thread.interrupt();
            }
            TransactionRunTest.waitForEnd( "RemoteRunCancelDelivery" );
        }
        finally
        {
            http.stop( 0 );
        }
        assertEquals( JobCompletionStatus.CANCELLED, completed( "RemoteRunCancelDelivery" ).getJobCompletionStatus() );
        // No in-process history entry may remain for the cancelled delivery job.
        for ( Object inProcess : JobHistoryManager.getInstance().getInProcessRecords() )
        {
            assertNotEquals( "RemoteRunCancelDelivery", ( (JobHistoryRecord)inProcess ).getTransactionId() );
        }
    }

    private static boolean sleeping()
    {
        // Scans every process the JVM can see; when the OS gives no command line, orElse("") makes
        // that process a non-match.
        return ProcessHandle.allProcesses().anyMatch( p -> p.info().commandLine().orElse( "" ).contains( "sleep 29.7" ) );
    }

    /** The job's record in the completed history, once written. */
    private static JobHistoryRecord completed( String id ) throws Exception
    {
        // Polls up to 50 times, 100 ms apart (about 5 seconds); if the record never appears, null
        // is returned and the caller's assertion fails.
        for ( int i = 0; i < 50 && JobHistoryManager.getInstance().getRecord( id ) == null; i++ )
        {
            Thread.sleep( 100 );
        }
        return JobHistoryManager.getInstance().getRecord( id );
    }

    /**
     * Starts the run as start does and waits for its successful end.
     */
    private static void run( String id, Transport source, Transport destination, String... patterns ) throws Exception
    {
        start( id, source, destination, patterns );
        TransactionRunTest.waitForEnd( id );
        // The job's message is the assertion's failure text, so a failed run shows its reason.
        assertEquals( JobCompletionStatus.SUCCESSFUL, jobs.getJobCompletionStatus( id, false ), jobs.getJobMessage( id ) );
    }

    /**
     * Defines the transaction through its requests, as TransactionRunTest does, with the given
     * endpoints, and runs it now.
     */
    private static void start( String id, Transport source, Transport destination, String... patterns ) throws Exception
    {
        KeyReference definition = TransactionRunTest.create( id, Direction.OUTBOUND, patterns );
        definition.getSourcePartner().setTransport( source );
        definition.getDestinationPartner().setTransport( destination );
        // Administrator notification is what sends each run's summary to admin@localhost, where
        // summary reads it.
        definition.getNotificationSettings().setNotifyAdministrators( true );
        // Every definition also gets this business recipient with the success option, which the
        // HTTP test expects never to receive mail.
        NotificationRecipient business = new NotificationRecipient();
        business.setAddress( "business@example.com" );
        business.getNotificationOptions().setSuccess( true );
        definition.getNotificationSettings().getRecipients().add( business );
        TransactionRunTest.save( definition );

        // Runs the saved definition by its id as the system client; the method returns without
        // waiting for the end.
        jobs.runTransactionById( id, ClientConnection.SYSTEM );
    }

    /** The body of the summary of a transaction's run that reached the administrator. */
    private static String summary( String id ) throws Exception
    {
        // Polls up to 50 times, 100 ms apart, for the subject "Transaction " + id, for example
        // "Transaction RemoteRunFtp"; fail throws, and its generic return type lets it sit in the
        // return statement.
        for ( int i = 0; i < 50; i++ )
        {
            for ( MimeMessage m : mail.getReceivedMessagesForDomain( "admin@localhost" ) )
            {
                if ( m.getSubject().equals( "Transaction " + id ) )
                {
                    return GreenMailUtil.getBody( m );
                }
            }
            Thread.sleep( 100 );
        }
        return fail( "No summary of " + id );
    }

    private static File dir( String name )
    {
        File dir = new File( tmp, name );
        // mkdirs leaves an existing folder as it is, but the folder lies in the shared tmp, so two
        // tests asking for the same name would share its files.
        dir.mkdirs();
        return dir;
    }
}
