/*
 * Drives the transaction engine in the started server with local folders as endpoints. Definitions
 * are built and changed through TransactionRequest objects that a TransactionExecutor executes as
 * the system client, then run now or through their TransactionScheduler. Each test polls the job
 * status until the end before it checks output folders, completion status, history, audit records,
 * archives or suspension state. RemoteRunTest reuses the static helpers create, define, save and
 * waitForEnd: create returns an unsaved definition with one filter per pattern, define also points
 * both partners at folders, and save must come before a run. Transaction ids live in one server,
 * so they differ between tests.
 */
package diplomat.server.transactions;

import diplomat.common.ArchiveSettings;
import diplomat.common.AuditRecord;
import diplomat.common.ClientConnection;
import diplomat.common.DatabaseDestination;
import diplomat.common.FileFilter;
import diplomat.common.FileHistoryRecord;
import diplomat.common.FileRecord;
import diplomat.common.JobHistoryRecord;
import diplomat.common.JobStatus;
import diplomat.common.KeyReference;
import diplomat.common.ManagedCertificate;
import diplomat.common.Partner;
import diplomat.common.PollingType;
import diplomat.common.SecretKey;
import diplomat.common.ServerException;
import diplomat.common.TransactionRequest;
import diplomat.model.Direction;
import diplomat.model.EmailRecipients;
import diplomat.model.FileSpec;
import diplomat.model.JobCompletionStatus;
import diplomat.model.SuspensionState;
import diplomat.server.IoUtil;
import diplomat.server.ServerPaths;
import diplomat.server.ServerProcess;
import diplomat.server.StartedServer;
import diplomat.server.agent.Jobs;
import diplomat.server.job.JobHistoryManager;
import diplomat.server.job.JobScheduler;
import diplomat.server.managers.CertificateManager;
import diplomat.server.managers.TransactionExecutor;
import diplomat.server.managers.TransactionManager;
import diplomat.server.scheduler.TransactionScheduler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Transactions in the started server: defined through their requests, run now between local
 * folders, with the rules a run rests on, suspension and the job history.
 */
class TransactionRunTest
{
    /**
     * A new temporary folder for each test, so folder names such as "in" and "out" can repeat from
     * test to test.
     */
    @TempDir
    File folder;

    static JobScheduler jobs;

    @BeforeAll
    static void start() throws Exception
    {
        // The server is started, or fetched if already running, before the scheduler instance is
        // taken.
        StartedServer.get();
        jobs = JobScheduler.getInstance();
    }

    @Test
    void definitionsAreCreatedOpenedCopiedListedAndDeletedThroughRequests() throws Exception
    {
        // The saved definition is kept for its destination partner id, which the partner query
        // below uses.
        KeyReference saved = save( define( "RunDefs", Direction.OUTBOUND, dir( "in" ), dir( "out" ), "*.txt" ) );
        // Reading the definition back by id keeps the source folder that define set.
        assertEquals( dir( "in" ).getPath(), folderOf( ( (KeyReference)send( request( 4, "RunDefs" ) ) ).getSourcePartner() ) );

        TransactionRequest copy = request( 15, "RunDefs" );
        copy.setName( "RunDefsCopy" );
        KeyReference copied = (KeyReference)send( copy );
        // The copy is given a new name and keeps the original's *.txt filter.
        assertEquals( "*.txt", copied.getFileFilters().get( 0 ).getSourceFilename() );
        // Other definitions in the shared server may be listed too, hence containsAll and not
        // equality.
        assertTrue( ( (List)send( request( 11, null ) ) ).containsAll( Arrays.asList( "RunDefs", "RunDefsCopy" ) ) );
        TransactionRequest byPartner = request( 7, null );
        byPartner.setRecipient( saved.getDestinationPartnerId() );
        // Filtering by RunDefs.dst finds one definition, because the copy gets its own partner,
        // RunDefsCopy.dst.
        assertEquals( 1, ( (List)send( byPartner ) ).size() );
        assertEquals( "RunDefsCopy.dst", copied.getDestinationPartnerId() );

        send( request( 2, "RunDefsCopy" ) );
        // After this request the copy is absent from the listing, and asking for it by id throws
        // ServerException.
        assertFalse( ( (List)send( request( 11, null ) ) ).contains( "RunDefsCopy" ) );
        assertThrows( ServerException.class, () -> send( request( 4, "RunDefsCopy" ) ) );
    }

    @Test
    void runNowMovesOnlyTheMatchingFilesAndNoneWhenARequiredCountIsNotMetAndTheHistoryShowsIt() throws Exception
    {
        File in = dir( "in" ), out = dir( "out" ), in2 = dir( "in2" ), out2 = dir( "out2" );
        Jobs.write( in, "a.txt", "alpha" );
        Jobs.write( in, "b.dat", "beta" );
        Jobs.write( in2, "c.csv", "gamma" );
        save( define( "RunMatch", Direction.OUTBOUND, in, out, "*.txt" ) );
        KeyReference counted = define( "RunCount", Direction.OUTBOUND, in2, out2, "*.csv" );
        // The filter is made required with a count of two while in2 holds only c.csv, so the run
        // must end REQUIRED_FILE_NOT_FOUND and move nothing.
        counted.getFileFilters().get( 0 ).setRequired( true );
        counted.getFileFilters().get( 0 ).setNumberFiles( 2 );
        save( counted );

        // Both runs start before either is awaited, so they may overlap.
        jobs.runTransactionById( "RunMatch", ClientConnection.SYSTEM );
        jobs.runTransactionById( "RunCount", ClientConnection.SYSTEM );
        waitForEnd( "RunMatch" );
        waitForEnd( "RunCount" );

        assertEquals( JobCompletionStatus.SUCCESSFUL, jobs.getJobCompletionStatus( "RunMatch", false ) );
        assertArrayEquals( new String[] { "a.txt" }, out.list() );
        assertEquals( "alpha", read( out, "a.txt" ) );
        // b.dat does not match *.txt and must still be in the source folder.
        assertTrue( new File( in, "b.dat" ).exists() );
        assertTrue( jobs.getJobMessage( "RunMatch" ).contains( "a.txt" ) );

        assertEquals( JobCompletionStatus.REQUIRED_FILE_NOT_FOUND, jobs.getJobCompletionStatus( "RunCount", false ) );
        assertEquals( 0, out2.list().length );

        // The history shows the run and its files; a purge removes the completed entries started by its date
        JobHistoryManager history = JobHistoryManager.getInstance();
        JobHistoryRecord last = history.getRecord( "RunMatch" );
        assertEquals( JobCompletionStatus.SUCCESSFUL, last.getJobCompletionStatus() );
        assertEquals( "a.txt", ( (FileHistoryRecord)last.getFileRecords().get( 0 ) ).getSourceFilename() );
        for ( Object inProcess : history.getInProcessRecords() )
        {
            assertNotEquals( "RunMatch", ( (JobHistoryRecord)inProcess ).getTransactionId() );
        }
        // A cutoff one minute (60000 ms) before the run's start removes nothing of this run, so
        // one completed record of RunMatch remains.
        history.purge( new Date( last.getStartTime().getTime() - 60000 ) );
        assertEquals( 1, history.getCompletedRecords( "RunMatch" ).size() );
        // Purging up to now removes at least the RunMatch and RunCount entries; other completed
        // entries in the shared history may go as well, hence at least two.
        assertTrue( history.purge( new Date() ) >= 2 );
        assertEquals( 0, history.getCompletedRecords( "RunMatch" ).size() );
        assertEquals( 0, history.getCompletedRecords( "RunCount" ).size() );

        // A run after the purge is kept in the history
        Jobs.write( in, "d.txt", "delta" );
        jobs.runTransactionById( "RunMatch", ClientConnection.SYSTEM );
        waitForEnd( "RunMatch" );
        assertEquals( 1, history.getCompletedRecords( "RunMatch" ).size() );
        // The new record's start time is after the first run's, so it is the fresh run and not a
        // leftover.
        assertTrue( history.getRecord( "RunMatch" ).getStartTime().after( last.getStartTime() ) );
    }

    @Test
    void aScheduledRunWithRetriesScansAgainBeforeItEndsWithoutFilesAndARunNowDoesNot() throws Exception
    {
        KeyReference definition = define( "RunRetry", Direction.OUTBOUND, dir( "in" ), dir( "out" ), "*.txt" );
        // One retry with no interval: a scheduled run over an empty folder scans twice and records
        // two attempts, while a run now scans once.
        definition.getSchedule().setNumberRetries( 1 );
        definition.getSchedule().setRetryInterval( 0 );
        save( definition );

        // The timer's run, as runIfDue makes it once the licence lets jobs run
        jobs.getJob( "RunRetry" ).runUnlessSuspended();
        waitForEnd( "RunRetry" );
        assertEquals( JobCompletionStatus.FILE_NOT_FOUND, jobs.getJobCompletionStatus( "RunRetry", false ) );
        assertEquals( 2, jobs.getJob( "RunRetry" ).getJob().getJobRecord().getNumAttempts() );

        jobs.runTransactionById( "RunRetry", ClientConnection.SYSTEM );
        waitForEnd( "RunRetry" );
        assertEquals( JobCompletionStatus.FILE_NOT_FOUND, jobs.getJobCompletionStatus( "RunRetry", false ) );
        assertEquals( 1, jobs.getJob( "RunRetry" ).getJob().getJobRecord().getNumAttempts() );
    }

    @Test
    void aJobWhoseLogCannotBeCreatedStillRuns() throws Exception
    {
        File in = dir( "in" ), out = dir( "out" );
        Jobs.write( in, "a.txt", "alpha" );
        save( define( "RunNolog", Direction.OUTBOUND, in, out, "*.txt" ) );
        // A folder where the job's log file would go
        new File( ServerPaths.getLogDirectory(), "jobs/RunNolog.log" ).mkdirs();

        jobs.runTransactionById( "RunNolog", ClientConnection.SYSTEM );
        waitForEnd( "RunNolog" );

        assertEquals( JobCompletionStatus.SUCCESSFUL, jobs.getJobCompletionStatus( "RunNolog", false ) );
        assertEquals( "alpha", read( out, "a.txt" ) );
    }

    @Test
    void anEncryptedFileDecryptsToTheOriginal() throws Exception
    {
        File in = dir( "in" ), sealed = dir( "sealed" ), opened = dir( "opened" );
        Jobs.write( in, "secret.txt", "the original text" );
        // The licence gate keeps every key out of the key manager; past it, the engine creates the
        // key pair and the manager resolves a partner's key to it, as done here
        SecretKey key = IoUtil.getMailStore().createKeyPair( null, "RunKey", null, 2048, "Run <run@example.com>", "pass".toCharArray(), 0 );

        KeyReference outbound = define( "RunEncrypt", Direction.OUTBOUND, in, sealed, "*.txt" );
        outbound.setEncryptDecrypt( true );
        // "|.pgp" turns secret.txt into secret.txt.pgp, the name the checks below read, so "|"
        // takes the source file name.
        outbound.getFileFilters().get( 0 ).setDestinationFilename( "|.pgp" );
        save( outbound ).getDestinationPartner().getKeyPair().setPublicKey( key );
        KeyReference inbound = define( "RunDecrypt", Direction.INBOUND, sealed, opened, "*.pgp" );
        inbound.setEncryptDecrypt( true );
        save( inbound ).getDestinationPartner().getKeyPair().setPublicKey( key );

        jobs.runTransactionById( "RunEncrypt", ClientConnection.SYSTEM );
        waitForEnd( "RunEncrypt" );
        assertEquals( JobCompletionStatus.SUCCESSFUL, jobs.getJobCompletionStatus( "RunEncrypt", false ) );
        // The sealed file must not hold the plain bytes.
        assertFalse( Arrays.equals( "the original text".getBytes(), Files.readAllBytes( new File( sealed, "secret.txt.pgp" ).toPath() ) ) );

        jobs.runTransactionById( "RunDecrypt", ClientConnection.SYSTEM );
        waitForEnd( "RunDecrypt" );
        assertEquals( JobCompletionStatus.SUCCESSFUL, jobs.getJobCompletionStatus( "RunDecrypt", false ) );
        // Decryption keeps the .pgp name: opened holds secret.txt.pgp with the original text.
        assertEquals( "the original text", read( opened, "secret.txt.pgp" ) );
    }

    /**
     * A zip in the transaction's folder of the archive, of the destination files, on success; a
     * successful run archives nothing when the archive is written on failure; both copies of a
     * compressed file sent under its own name are kept, in a folder and in a zip.
     */
    @Test
    void theArchiveKeepsWhatItsSettingsAskFor() throws Exception
    {
        File in = dir( "in" ), in2 = dir( "in2" ), archive = dir( "archive" ), archive2 = dir( "archive2" );
        Jobs.write( in, "a.txt", "alpha" );
        Jobs.write( in2, "b.txt", "beta" );
        KeyReference zipped = define( "RunZip", Direction.OUTBOUND, in, dir( "out" ), "*.txt" );
        // "|.sent" renames a.txt to a.txt.sent at the destination, and that is the name the zip
        // must hold.
        zipped.getFileFilters().get( 0 ).setDestinationFilename( "|.sent" );
        ArchiveSettings settings = zipped.getArchiveSettings();
        settings.setSkip( false );
        settings.setLocation( archive.getPath() );
        settings.setTransactionSubdirectory( true );
        settings.setZip( true );
        // Only destination files are archived, so the zip holds a.txt.sent and the audit has no
        // source archive name.
        settings.setFileType( EmailRecipients.DESTINATION );
        settings.setTriggerType( ArchiveSettings.TriggerType.SUCCESS );
        save( zipped );
        KeyReference onFailure = define( "RunOnFailure", Direction.OUTBOUND, in2, dir( "out2" ), "*.txt" );
        onFailure.getArchiveSettings().setSkip( false );
        onFailure.getArchiveSettings().setLocation( archive2.getPath() );
        // With a failure trigger, a successful run must leave archive2 empty.
        onFailure.getArchiveSettings().setTriggerType( ArchiveSettings.TriggerType.FAILURE );
        save( onFailure );

        jobs.runTransactionById( "RunZip", ClientConnection.SYSTEM );
        jobs.runTransactionById( "RunOnFailure", ClientConnection.SYSTEM );
        waitForEnd( "RunZip" );
        waitForEnd( "RunOnFailure" );

        assertEquals( JobCompletionStatus.SUCCESSFUL, jobs.getJobCompletionStatus( "RunZip", false ) );
        // The transaction subdirectory option puts the zip in archive/RunZip, and it must be the
        // only file there.
        File[] zips = new File( archive, "RunZip" ).listFiles();
        assertEquals( 1, zips.length );
        try ( ZipFile zip = new ZipFile( zips[0] ) )
        {
            assertEquals( List.of( "a.txt.sent" ), zip.stream().map( ZipEntry::getName ).toList() );
            assertEquals( "alpha", new String( zip.getInputStream( zip.getEntry( "a.txt.sent" ) ).readAllBytes() ) );
        }
        AuditRecord audit = jobs.getJob( "RunZip" ).getJob().getAuditRecord();
        // The audit keeps the zip's absolute path and the entry name of the destination copy.
        assertEquals( zips[0].getAbsolutePath(), audit.getArchiveZipFilename() );
        assertEquals( "a.txt.sent", audit.getFileRecords().get( 0 ).getDestArchiveFilename() );
        assertNull( audit.getFileRecords().get( 0 ).getSourceArchiveFilename() );

        assertEquals( JobCompletionStatus.SUCCESSFUL, jobs.getJobCompletionStatus( "RunOnFailure", false ) );
        assertEquals( 0, archive2.list().length );

        // The same compressed transaction runs once with a folder archive and once with a zip;
        // each pass uses its own id and folders.
        for ( boolean zip : new boolean[] { false, true } )
        {
            String id = zip ? "RunBothZip" : "RunBoth";
            File source = dir( id ), copies = dir( id + "archive" );
            Jobs.write( source, "c.txt", "gamma" );
            KeyReference both = define( id, Direction.OUTBOUND, source, dir( id + "out" ), "*.txt" );
            both.setCompression( true );
            both.getArchiveSettings().setSkip( false );
            both.getArchiveSettings().setLocation( copies.getPath() );
            both.getArchiveSettings().setZip( zip );
            both.getArchiveSettings().setFileType( EmailRecipients.BOTH );
            save( both );
            jobs.runTransactionById( id, ClientConnection.SYSTEM );
            waitForEnd( id );

            assertEquals( JobCompletionStatus.SUCCESSFUL, jobs.getJobCompletionStatus( id, false ) );
            FileRecord file = jobs.getJob( id ).getJob().getAuditRecord().getFileRecords().get( 0 );
            // The sent file keeps the name c.txt, so its bytes are read to compare with the
            // archived destination copy.
            byte[] sent = Files.readAllBytes( new File( dir( id + "out" ), "c.txt" ).toPath() );
            if ( zip )
            {
                // Inside the zip, the audit names entries: the source copy as c.txt and the
                // destination copy with a .destination suffix, so that both fit under one name.
                assertEquals( "c.txt", file.getSourceArchiveFilename() );
                assertEquals( "c.txt.destination", file.getDestArchiveFilename() );
                try ( ZipFile archived = new ZipFile( copies.listFiles()[0] ) )
                {
                    assertEquals( "gamma", new String( archived.getInputStream( archived.getEntry( "c.txt" ) ).readAllBytes() ) );
                    assertArrayEquals( sent, archived.getInputStream( archived.getEntry( "c.txt.destination" ) ).readAllBytes() );
                }
            }
            else
            {
                // In a folder archive, the audit holds absolute paths to both copies.
                assertEquals( new File( copies, "c.txt" ).getAbsolutePath(), file.getSourceArchiveFilename() );
                assertEquals( new File( copies, "c.txt.destination" ).getAbsolutePath(), file.getDestArchiveFilename() );
                assertEquals( "gamma", read( copies, "c.txt" ) );
                assertArrayEquals( sent, Files.readAllBytes( new File( copies, "c.txt.destination" ).toPath() ) );
            }
        }
    }

    @Test
    void aSuspendedTransactionDoesNotRunAndASecondRunOfARunningOneIsRefused() throws Exception
    {
        File in = dir( "in" ), out = dir( "out" );
        Jobs.write( in, "a.txt", "alpha" );
        KeyReference definition = define( "RunSuspend", Direction.OUTBOUND, in, out, "*.txt" );
        // The two-second pre-transfer command keeps the job alive long enough for the refusals
        // below.
        definition.getPreTransferCommand().setCommandText( "sleep 2" );
        save( definition );
        // The timer's run, past its licence gate
        TransactionScheduler scheduler = jobs.getJob( "RunSuspend" );

        jobs.suspendEntity( definition, ClientConnection.SYSTEM );
        assertTrue( jobs.isTransactionSuspended( definition ) );
        scheduler.runUnlessSuspended();
        // While suspended, runUnlessSuspended starts nothing, so the scheduler holds no job.
        assertNull( scheduler.getJob() );

        jobs.releaseEntity( definition );
        scheduler.runUnlessSuspended();
        // Right after release, the timer's run is still queued, and a run now is refused with the
        // queued message.
        ServerException queued = assertThrows( ServerException.class, () -> jobs.runTransactionById( "RunSuspend", ClientConnection.SYSTEM ) );
        assertTrue( queued.getMessage().contains( "previous job is queued" ) );
        waitFor( "RunSuspend", JobStatus.RUNNING );
        try ( ServerProcess.Session session = new ServerProcess.Session( StartedServer.get().getListener().getPort() ).signIn( "run", null ) )
        {
            // A session signed in over the server's listener port gets TRUE for this request while
            // the job runs.
            assertEquals( Boolean.TRUE, session.send( request( 14, null ) ) );
        }
        ServerException running = assertThrows( ServerException.class, () -> jobs.runTransactionById( "RunSuspend", ClientConnection.SYSTEM ) );
        assertTrue( running.getMessage().contains( "before previous job has completed" ) );
        waitForEnd( "RunSuspend" );
        assertArrayEquals( new String[] { "a.txt" }, out.list() );

        // Once ended it runs again; a queued run that is cancelled ends without running
        new File( out, "a.txt" ).delete();
        jobs.runTransactionById( "RunSuspend", ClientConnection.SYSTEM );
        // The queued run's start time is kept so the check below can show the cancel did not start
        // it.
        Date queuedAt = jobs.getJob( "RunSuspend" ).getJob().getJobRecord().getStartTime();
        Thread.sleep( 50 );
        // Cancels 50 ms after queuing; the job must end COMPLETE and CANCELLED with its queued
        // start time unchanged.
        jobs.setJobSuspended( "RunSuspend", false );
        assertEquals( JobStatus.COMPLETE, jobs.getJobStatus( "RunSuspend", false ) );
        assertEquals( JobCompletionStatus.CANCELLED, jobs.getJobCompletionStatus( "RunSuspend", false ) );
        assertEquals( queuedAt, jobs.getJob( "RunSuspend" ).getJob().getJobRecord().getStartTime() );
        jobs.runTransactionById( "RunSuspend", ClientConnection.SYSTEM );
        waitForEnd( "RunSuspend" );
        assertEquals( JobCompletionStatus.SUCCESSFUL, jobs.getJobCompletionStatus( "RunSuspend", false ) );
        // The following run succeeds and a.txt appears again in out.
        assertArrayEquals( new String[] { "a.txt" }, out.list() );
    }

    @Test
    void eachGlobalSuspensionBlocksItsOwnDirectionsAndAnEndpointsCertificateItsTransactions() throws Exception
    {
        // Both definitions come from create and are never saved; only their direction and partners
        // matter to the suspension checks.
        KeyReference inbound = create( "RunInbound", Direction.INBOUND ), outbound = create( "RunOutbound", Direction.OUTBOUND );
        assertFalse( jobs.isAnySuspended() );
        jobs.suspendInbound( ClientConnection.SYSTEM );
        assertTrue( jobs.isTransactionSuspended( inbound ) );
        assertFalse( jobs.isTransactionSuspended( outbound ) );
        assertFalse( jobs.isAllTransactionsSuspended() );
        // Each global suspension is released before the next is set, so each check sees one
        // suspension at a time.
        jobs.releaseInbound( false, ClientConnection.SYSTEM );
        jobs.suspendOutbound( ClientConnection.SYSTEM );
        assertFalse( jobs.isTransactionSuspended( inbound ) );
        assertTrue( jobs.isTransactionSuspended( outbound ) );
        assertTrue( jobs.isAnySuspended() );
        jobs.releaseOutbound( false, ClientConnection.SYSTEM );
        // Critical-audit suspension blocks both directions, unlike the two direction-specific
        // ones.
        jobs.suspendCriticalAudit( ClientConnection.SYSTEM );
        assertTrue( jobs.isTransactionSuspended( inbound ) && jobs.isTransactionSuspended( outbound ) );
        assertTrue( jobs.isAnySuspended() );
        jobs.releaseCriticalAudit( ClientConnection.SYSTEM );

        // An FTPS endpoint names a certificate and no SSH key
        KeyStore trusted = KeyStore.getInstance( new File( System.getProperty( "java.home" ), "lib/security/cacerts" ), (char[])null );
        File der = new File( folder, "server.der" );
        Files.write( der.toPath(), trusted.getCertificate( trusted.aliases().nextElement() ).getEncoded() );
        ManagedCertificate certificate = CertificateManager.getInstance().importCertificate( der.getPath(), "RunCert", true, ClientConnection.SYSTEM );
        ( (DatabaseDestination)outbound.getDestinationPartner().getTransport() ).getDirectorySpec().setCertificateId( "RunCert" );
        // With the outbound destination naming RunCert, suspending the certificate suspends that
        // transaction.
        jobs.suspendEntity( certificate, ClientConnection.SYSTEM );
        assertTrue( jobs.isTransactionSuspended( outbound ) );

        // An old-format partner key is read once migrated
        SuspensionState old = new SuspensionState();
        old.setV4Migrated( true );
        // A key of the form Partner:<partner id>, with the migrated flag set, restores as a
        // suspension of the inbound source partner.
        old.setKeySuspended( "Partner:RunInbound.src", true );
        jobs.restoreSuspensionState( old );
        assertTrue( jobs.getSuspensionState().isSuspended( inbound.getSourcePartner() ) );
        // The suspension state and the certificate are cleared so later tests in the shared server
        // start without them.
        jobs.resetSuspensionState();
        CertificateManager.getInstance().removeCertificate( "RunCert", ClientConnection.SYSTEM );
    }

    @Test
    void aBadScheduleIsRefusedWithItsReasonAndAThirdPartyRunWithoutItsFlag() throws Exception
    {
        KeyReference definition = define( "RunSchedule", Direction.OUTBOUND, dir( "in" ), dir( "out" ), "*.txt" );
        boolean[] everyDay = new boolean[7];
        // All seven days are excluded, so the schedule can never fire and a run now is refused
        // with that reason.
        Arrays.fill( everyDay, true );
        definition.getSchedule().setExclusions( everyDay );
        save( definition );
        ServerException e = assertThrows( ServerException.class, () -> jobs.runTransactionById( "RunSchedule", ClientConnection.SYSTEM ) );
        assertEquals( "Transaction could not be run: Transaction will never run with all exclusions checked", e.getMessage() );
        // Third-party runs wait for their licence flag
        e = assertThrows( ServerException.class, () -> jobs.runThirdPartyJob( new FileSpec() ) );
        assertTrue( e.getMessage().endsWith( "3rd party scheduling not supported." ) );
    }

    @Test
    void aClockChangeReschedulesTheDailyTimers() throws Exception
    {
        KeyReference daily = save( define( "RunDaily", Direction.OUTBOUND, dir( "in" ), dir( "out" ), "*.txt" ) );
        KeyReference hourly = define( "RunHourly", Direction.OUTBOUND, dir( "in" ), dir( "out" ), "*.txt" );
        hourly.getSchedule().setPollingType( PollingType.HOURS );
        hourly = save( hourly );
        // The hourly timer's next run is noted before the clock change, because rescheduling must
        // leave it unchanged.
        Date hourlyRun = jobs.getJob( "RunHourly" ).getNextRun();
        Calendar pickup = Calendar.getInstance();
        pickup.add( Calendar.HOUR_OF_DAY, 2 );
        // The pickup time two hours ahead and the interval of 5 are set on the objects save
        // returned, with no further save; the daily timer must follow its pickup hour and minute.
        daily.getSchedule().setPickupTime( pickup.getTime() );
        hourly.getSchedule().setPollingInterval( 5 );

        // What the clock change monitor does once it sees the clock jump
        TransactionScheduler.pingTimer();
        jobs.rescheduleDailyAndMonthlyJobs();

        Calendar next = Calendar.getInstance();
        // The request for RunDaily returns its next run as a Date, which must be later than now
        // and at the pickup's hour and minute.
        next.setTime( (Date)send( request( 6, "RunDaily" ) ) );
        assertTrue( next.after( Calendar.getInstance() ) );
        assertEquals( pickup.get( Calendar.HOUR_OF_DAY ), next.get( Calendar.HOUR_OF_DAY ) );
        assertEquals( pickup.get( Calendar.MINUTE ), next.get( Calendar.MINUTE ) );
        assertEquals( hourlyRun, jobs.getJob( "RunHourly" ).getNextRun() );
    }

    // Definitions through the requests, as a client makes them

    static KeyReference define( String id, Direction direction, File from, File to, String... patterns ) throws Exception
    {
        // The casts below expect create to return partners whose transports are
        // DatabaseDestination folders.
        KeyReference definition = create( id, direction, patterns );
        ( (DatabaseDestination)definition.getSourcePartner().getTransport() ).getDirectorySpec().setDirectory( from.getPath() );
        ( (DatabaseDestination)definition.getDestinationPartner().getTransport() ).getDirectorySpec().setDirectory( to.getPath() );
        return definition;
    }

    /** A new definition, not yet saved, with a filter for each pattern. */
    static KeyReference create( String id, Direction direction, String... patterns ) throws Exception
    {
        // The request carries the id, the direction through setAm, and overwrite turned on.
        TransactionRequest create = request( 1, id );
        create.setAm( direction );
        create.setOverwrite( true );
        KeyReference definition = (KeyReference)send( create );
        // Each pattern becomes a FileFilter with only its source name set; with no patterns, the
        // filter list stays as the executor returned it.
        for ( String pattern : patterns )
        {
            FileFilter filter = new FileFilter();
            filter.setSourceFilename( pattern );
            definition.getFileFilters().add( filter );
        }
        return definition;
    }

    static KeyReference save( KeyReference definition ) throws Exception
    {
        // Callers use the definition that the executor returns, not the one they passed in.
        TransactionRequest update = request( 19, null );
        update.setKeyReference( definition );
        return (KeyReference)send( update );
    }

    private static TransactionRequest request( int type, String id )
    {
        TransactionRequest request = new TransactionRequest( type );
        request.setTransactionId( id );
        return request;
    }

    private static Object send( TransactionRequest request ) throws Exception
    {
        // A new executor for each request runs it in process as the system client, with no network
        // session.
        return new TransactionExecutor().execute( request, ClientConnection.SYSTEM );
    }

    private static String folderOf( Partner partner )
    {
        return ( (DatabaseDestination)partner.getTransport() ).getDirectorySpec().getDirectory();
    }

    static void waitForEnd( String id ) throws Exception
    {
        waitFor( id, JobStatus.COMPLETE );
    }

    private static void waitFor( String id, JobStatus status ) throws Exception
    {
        JobScheduler jobs = JobScheduler.getInstance();
        // Polls up to 300 times, 100 ms apart (about 30 seconds); the assertion after the loop
        // makes a timeout fail and show the status it saw.
        for ( int i = 0; i < 300 && !jobs.getJobStatus( id, false ).equals( status ); i++ )
        {
            Thread.sleep( 100 );
        }
        assertEquals( status, jobs.getJobStatus( id, false ) );
    }

    private File dir( String name )
    {
        File dir = new File( folder, name );
        // mkdirs leaves an existing folder as it is, so repeated calls such as dir("out") return
        // the same folder within one test.
        dir.mkdirs();
        return dir;
    }

    private static String read( File dir, String name ) throws Exception
    {
        // Files.readString decodes the file as UTF-8.
        return Files.readString( new File( dir, name ).toPath() );
    }
}
