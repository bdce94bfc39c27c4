/*
 * Checks that TransactionValidator, ScheduleValidator and ServerValidator return the message of a
 * broken rule, or null when nothing fails. Transaction cases start from a definition that valid
 * builds so that it passes, then apply one change through a Consumer, and assertInvalid compares
 * the resulting message. The source, destination and folder helpers each edit a single field, so
 * every case differs from the passing definition in one place. Messages are compared exactly,
 * including doubled spaces and line breaks, so any change to a validator's wording must be made
 * here too.
 */
package diplomat.server.validation;

import diplomat.common.SchedulePolicy;
import diplomat.common.DatabaseDestination;
import diplomat.common.DayOfMonth;
import diplomat.common.DestinationType;
import diplomat.common.FileFilter;
import diplomat.common.FtpSpec;
import diplomat.common.FtpTransport;
import diplomat.common.HttpTransport;
import diplomat.common.KeyReference;
import diplomat.common.PollingType;
import diplomat.model.Direction;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.function.Consumer;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The error branches of the transaction, schedule and transport validators.
 */
class ValidatorTest
{
    /**
     * Each case breaks one rule of an otherwise passing transaction, so the message names the
     * first rule that change trips. For example, "yyyyMMddyy" holds two year elements (yyyy and
     * yy), and the format is only checked because the filename uses <DATE>.
     */
    @Test
    void transactionValidatorReportsTheFirstFailingRule() throws Exception
    {
        // The empty change confirms the base passes, so every message below comes from its own
        // change.
        assertNull( new TransactionValidator( valid( t -> { } ) ).validate() );

        assertInvalid( "At least one non-blank source filename must be supplied", t -> t.getFileFilters().clear() );
        // Source-filename messages repeat the offending name after a colon, while the destination
        // ones at 127 and 128 do not.
        assertInvalid( "Source filename cannot start with / or \\: /a.txt", t -> source( t, "/a.txt" ) );
        assertInvalid( "Source filename cannot contain wildcards, date parameters or sequence parameters within directory names: d*/a.txt", t -> source( t, "d*/a.txt" ) );
        assertInvalid( "When <DATE> is used in source filename the date format field cannot be blank", t -> source( t, "a<DATE>.txt" ) );
        assertInvalid( "Source date format contains more than 1 year element", t -> {
            t.setSourceDateFormat( "yyyyMMddyy" );
            source( t, "a<DATE>.txt" );
        } );
        // The expected text has no space in "1<DATE>" while the <SEQ> message does, and both must
        // match exactly.
        assertInvalid( "Source filename cannot contain more than 1<DATE> parameter: <DATE><DATE>", t -> source( t, "<DATE><DATE>" ) );
        assertInvalid( "Source filename cannot contain more than 1 <SEQ> parameter: <SEQ>.<SEQ>", t -> source( t, "<SEQ>.<SEQ>" ) );
        assertInvalid( "Wildcards cannot be adjacent to <SEQ> parameter: a*<SEQ>.txt", t -> source( t, "a*<SEQ>.txt" ) );
        assertInvalid( "Destination filename cannot start with / or \\", t -> destination( t, "/b.txt" ) );
        // For destinations the wildcard is "|", and two are present here.
        assertInvalid( "Destination filename cannot contain more than 1 wildcard character (|)", t -> destination( t, "a|b|" ) );
        assertInvalid( "When <DATE> is used in destination filename the date format field cannot be blank", t -> destination( t, "b<DATE>|" ) );
        // The source "*.txt" has no <SEQ>, so a destination <LL3> trips this rule. Note the double
        // space before "must" in the expected text.
        assertInvalid( "When Destination File(s) contains a <SEQ>, <LL...> or <R...> parameter, its associated Source File(s) field  must contain a <SEQ> parameter.",
                t -> destination( t, "b<LL3>.txt" ) );
        // "*.txt" can match several files, and the destination has a date but no "|" or sequence,
        // while the source has no date. Setting the destination date format first keeps the
        // blank-format rule at 129 from firing instead.
        assertInvalid( "More than one source file can be found for source filter (*.txt). Destination\n" +
                "file field must be blank OR contain a wildcard '|', sequence number, or date parameter.\n" +
                "If only date parameter in destination file field and no date parameter is in source file field,\n" +
                "Destination Date limited to Source Modified Date.", t -> {
                    t.setDestinationDateFormat( "yyyyMMdd" );
                    destination( t, "<DATE>.txt" );
                } );
        assertInvalid( "If encryption is not skipped you must supply an encryption key", t -> t.setEncryptDecrypt( true ) );
        assertInvalid( "If signature is not skipped you must supply a signature key", t -> t.setSignAuthenticate( true ) );
        assertInvalid( "You must select an OpenPGP Command Line Server", t -> t.setThirdPartyEncryption( true ) );
        // Blanking the source folder gives the transport message, so the transaction validator
        // also checks partner transports.
        assertInvalid( "Local network directory cannot be blank", t -> folder( t, "" ) );
        // The schedule rule is reached through the transaction validator as well.
        assertInvalid( "Transaction will never run with all exclusions checked", t -> t.getSchedule().setExclusions( allDays() ) );
    }

    @Test
    void scheduleValidatorRefusesAMonthlyDayZeroAndEveryDayExcluded()
    {
        // A default SchedulePolicy passes, so each following message comes from the field set just
        // before it.
        SchedulePolicy schedule = new SchedulePolicy();
        assertNull( new ScheduleValidator( schedule ).validate() );
        schedule.setPollingType( PollingType.MONTHS );
        // Day zero is refused here under monthly polling.
        schedule.setDayOfMonth( DayOfMonth.ZERO );
        assertEquals( "Day of Month is not valid (must be non-zero)", new ScheduleValidator( schedule ).validate() );
        schedule.setDayOfMonth( DayOfMonth.ONE );
        schedule.setExclusions( allDays() );
        assertEquals( "Transaction will never run with all exclusions checked", new ScheduleValidator( schedule ).validate() );
        // An empty exclusions array gets the same message as seven true entries.
        schedule.setExclusions( new boolean[0] );
        assertEquals( "Transaction will never run with all exclusions checked", new ScheduleValidator( schedule ).validate() );
    }

    @Test
    void serverValidatorChecksEachTransportKind()
    {
        assertEquals( "Local network directory cannot be blank", new ServerValidator( new DatabaseDestination(), DestinationType.SOURCE ).validate() );

        // An empty FtpSpec is checked as an email transport, and its recipient list starts empty.
        FtpSpec email = new FtpSpec();
        assertEquals( "Destination Email Address field must not be blank", new ServerValidator( email, DestinationType.DESTINATION ).validate() );
        // After "not an address" is removed, the list still holds "" and passes. So a blank entry
        // is skipped, while one malformed address fails the whole list.
        email.getRecipientAddresses().addAll( Arrays.asList( "a@example.com", "", "not an address" ) );
        assertEquals( "Destination Address field must be a valid email address", new ServerValidator( email, DestinationType.DESTINATION ).validate() );
        email.getRecipientAddresses().remove( "not an address" );
        assertNull( new ServerValidator( email, DestinationType.DESTINATION ).validate() );
        // The same spec that passed as a destination fails as a source, so the source side does
        // not count the recipient addresses.
        assertEquals( "Source Email Address field must not be blank", new ServerValidator( email, DestinationType.SOURCE ).validate() );

        // An empty FtpTransport fails on its combined address, port and username rule; HTTP asks
        // only for address and port.
        assertEquals( "Address, port and username for FTP server must all be supplied", new ServerValidator( new FtpTransport(), DestinationType.SOURCE ).validate() );
        assertEquals( "Address and port for HTTP server must both be supplied", new ServerValidator( new HttpTransport(), DestinationType.DESTINATION ).validate() );
    }

    private static void assertInvalid( String expected, Consumer<KeyReference> change ) throws Exception
    {
        assertEquals( expected, new TransactionValidator( valid( change ) ).validate() );
    }

    /** An outbound definition between two local folders that passes, then the change. */
    private static KeyReference valid( Consumer<KeyReference> change )
    {
        // The casts below rely on a new KeyReference giving both partners a DatabaseDestination
        // transport. Setting "in" and "out" makes both transport checks pass.
        KeyReference t = new KeyReference( Direction.OUTBOUND, "validTransaction" );
        ( (DatabaseDestination)t.getSourcePartner().getTransport() ).getDirectorySpec().setDirectory( "in" );
        ( (DatabaseDestination)t.getDestinationPartner().getTransport() ).getDirectorySpec().setDirectory( "out" );
        // One empty filter is added, so the helpers can always edit index 0.
        t.getFileFilters().add( new FileFilter() );
        // The base "*.txt" pattern can match many files, which the destination rules at 132 depend
        // on.
        source( t, "*.txt" );
        // The change runs last, so it can override anything the base set.
        change.accept( t );
        return t;
    }

    private static void source( KeyReference t, String name )
    {
        t.getFileFilters().get( 0 ).setSourceFilename( name );
    }

    private static void destination( KeyReference t, String name )
    {
        t.getFileFilters().get( 0 ).setDestinationFilename( name );
    }

    /**
     * Only the source partner's directory changes; the destination keeps "out".
     */
    private static void folder( KeyReference t, String name )
    {
        ( (DatabaseDestination)t.getSourcePartner().getTransport() ).getDirectorySpec().setDirectory( name );
    }

    private static boolean[] allDays()
    {
        // Seven entries, all true, is the input the schedule rule reports as never running.
        boolean[] days = new boolean[7];
        Arrays.fill( days, true );
        return days;
    }
}
