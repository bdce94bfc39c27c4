/*
 * Runs the same audit-store checks against two AuditStore implementations: the SQL store, opened
 * once for the class on a scratch database, and an XML store rebuilt in a fresh temporary folder
 * before every test. Parameterized tests pick a store with the strings "SQL" or "XML" through
 * store(kind). They fill it with three jobs or three user activities at the ordered dates D1 < D2
 * < D3, then compare ids, columns or listings read back. The SQL tables are emptied with DELETE
 * statements before each test, so the shared static store still starts empty. The last test fills
 * both stores and requires identical answers.
 */
package diplomat.server.db.audit;

import static diplomat.server.db.audit.AuditFixtures.activity;
import static diplomat.server.db.audit.AuditFixtures.columns;
import static diplomat.server.db.audit.AuditFixtures.ids;
import static diplomat.server.db.audit.AuditFixtures.job;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import diplomat.common.AuditRecord;
import diplomat.common.DbSettings;
import diplomat.common.EncryptionType;
import diplomat.common.FileFormat;
import diplomat.common.FileRecord;
import diplomat.common.UserActivity;
import diplomat.model.ClientServerType;
import diplomat.model.ConnectionType;
import diplomat.model.DateRangeFilter;
import diplomat.model.DeliveryType;
import diplomat.model.Direction;
import diplomat.model.EmailRecipients;
import diplomat.model.FilenameFilter;
import diplomat.model.IdListFilter;
import diplomat.model.ObjectIdFilter;
import diplomat.model.ObjectType;
import diplomat.model.ObjectTypeFilter;
import diplomat.model.PagingLevel;
import diplomat.model.ServerType;
import diplomat.model.TextSearchFilter;
import diplomat.model.TimeRangeFilter;
import diplomat.model.UserIdFilter;
import diplomat.model.UserIpFilter;
import diplomat.server.db.audit.sql.SqlAuditStore;
import diplomat.server.db.audit.xml.XmlAuditDatabase;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * The rules of the two audit stores, each run on the SQL store (on a scratch MariaDB database)
 * and on the XML store (in a temporary folder), both emptied before each test.
 */
class AuditStoreTest {
    /**
     * Milliseconds in one day: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private static final Date D1 = new Date(1577872800123L); // 2020-01-01
    /**
     * D2 is 31 days after D1 and D3 is 29 days after D2, so the three dates are strictly ordered,
     * which the range filters, archive cutoff and oldest/newest checks rely on; D1's time value is
     * not a whole second, so equality on dates read back also requires milliseconds to survive.
     */
    private static final Date D2 = new Date(D1.getTime() + 31 * DAY);
    private static final Date D3 = new Date(D2.getTime() + 29 * DAY);

    /**
     * db and sql are static because the scratch database is created once in openSqlStore and
     * dropped once in dropSqlStore; xml is an instance field replaced before every test.
     */
    private static DbSettings db;
    private static SqlAuditStore sql;
    private XmlAuditDatabase xml;

    @BeforeAll
    static void openSqlStore() throws Exception {
        db = AuditFixtures.createScratchDb();
        sql = new SqlAuditStore(db);
        // initialize creates the audit tables on the new database (SqlAuditDdlTest checks this),
        // and emptyStores' DELETE statements need those tables to exist.
        sql.initialize(db);
    }

    @AfterAll
    static void dropSqlStore() throws Exception {
        AuditFixtures.dropScratchDb(db);
    }

    @BeforeEach
    void emptyStores(@TempDir Path dir) throws Exception {
        // Clears all six live and archive tables, so rows from earlier tests on the shared SQL
        // store never leak into counts, sequence numbers or listings.
        AuditFixtures.execute(db, "DELETE FROM FILE_AUDIT", "DELETE FROM JOB_AUDIT",
                "DELETE FROM FILE_AUDIT_ARCHIVE", "DELETE FROM JOB_AUDIT_ARCHIVE",
                "DELETE FROM USER_ACTIVITY", "DELETE FROM USER_ACTIVITY_ARCHIVE");
        // JUnit hands each test its own TempDir, so the XML store always starts empty under its
        // "audit" subfolder.
        xml = new XmlAuditDatabase(dir.resolve("audit").toFile());
        xml.initialize(null);
    }

    private AuditStore store(String kind) {
        // Any kind other than "SQL" selects the XML store.
        return kind.equals("SQL") ? sql : xml;
    }

    /**
     * Three jobs: T1_a inbound at D1 with report.txt, T2_b outbound at D2 with data.csv, T3_c
     * inbound at D3 with report2.txt; the filter, archive and comparison tests count on exactly
     * these directions, dates, partners and file names.
     */
    private static void addThreeJobs(AuditStore store) {
        store.addTransaction(job("T1_a", "T1", Direction.INBOUND, D1, "alpha", "report.txt"), null);
        store.addTransaction(job("T2_b", "T2", Direction.OUTBOUND, D2, "beta", "data.csv"), null);
        store.addTransaction(job("T3_c", "T3", Direction.INBOUND, D3, "gamma", "report2.txt"), null);
    }

    private static void addThreeActivities(AuditStore store) {
        store.addUserActivity(activity("admin", "10.0.0.1", ObjectType.PARTNER, "alpha", D1.getTime()));
        store.addUserActivity(activity("operator", "10.0.0.2", ObjectType.KEY, "key-7", D2.getTime()));
        store.addUserActivity(activity("admin", "192.168.1.5", ObjectType.TRANSACTION, "T3", D3.getTime()));
    }

    /**
     * Sorts the ids so assertions don't depend on the order in which a store lists its records.
     */
    private static List<String> sortedIds(List records) {
        List<String> ids = ids(records);
        Collections.sort(ids);
        return ids;
    }

    /**
     * Sorting is by String natural order, so an uppercase id such as "T3" comes before "alpha" and
     * "key-7" in the expected lists.
     */
    private static List<String> objectIds(List activities) {
        List<String> ids = new ArrayList<>();
        for (Object a : activities) {
            ids.add(((UserActivity) a).getObjectId());
        }
        Collections.sort(ids);
        return ids;
    }

    /**
     * Every column of a run's record, and its file record, survive the write and read. The
     * partners' ids and where their files are (here an FTP source) are among them, and so are the
     * saved flag and type of the shared source partner.
     */
    @ParameterizedTest
    @ValueSource(strings = { "SQL", "XML" })
    void auditRecordSurvivesItsFieldMappersWriteAndRead(String kind) {
        // Sets transport, paging, pre-command, archive, client/server and encryption fields on top
        // of the fixture job, so each of those columns takes part in the columns comparison below.
        AuditRecord rec = job("T9_full", "T9", Direction.OUTBOUND, D2, "beta", "data.csv");
        rec.setSourceTransportMethod(ConnectionType.FTP);
        rec.setSourceServerType(ServerType.UNIX);
        rec.setFileFormat(FileFormat.BINARY);
        rec.setSourceHost("127.0.0.1");
        rec.setSourcePort(2121);
        rec.setSourceUser("alice");
        rec.setBusinessEmail(true);
        rec.setBusinessEmailAddresses("ops@example.com");
        rec.setPagingType(DeliveryType.EMAIL);
        rec.setPagingLevel(PagingLevel.LOG_CRITICAL);
        rec.setPagingAttempted(true);
        rec.setPagingSuccessful(true);
        rec.setPagingEmailAddress("pager@example.com");
        rec.setPreCommand("pre.sh");
        rec.setPreCommandAttempted(true);
        rec.setPreCommandReturnCode(3);
        rec.setArchive(true);
        rec.setArchiveFileType(EmailRecipients.BOTH);
        rec.setArchiveLocation("/archive");
        rec.setClientServer(true);
        // Takes the first ClientServerType constant, whichever it is.
        rec.setClientServerType(ClientServerType.values()[0]);
        rec.setClientServerLocation("/opt/pgp");
        rec.setEncryptDecryptType(EncryptionType.OPENPGP);
        rec.setEncryptionKeyId("0x1234ABCD");
        ((FileRecord) rec.getFileRecords().get(0)).setCommand("pgp -e data.csv");
        ((FileRecord) rec.getFileRecords().get(0)).setReturnCode(0);
        AuditStore store = store(kind);

        store.addTransaction(rec, null);
        AuditRecord back = store.getTransaction("T9_full");

        // columns turns a record into a map of column name to text, so equal maps mean each mapped
        // column came back unchanged.
        assertEquals(columns(rec), columns(back));
        // Picks named columns from the read-back record: partner ids, saved flags and type, and
        // the source server's address, port, account and directory plus the destination file
        // location; the port 2121 and user set above come back as text, the rest from the fixture
        // job for partner "beta".
        assertEquals(List.of("beta", "true", "EXTERNAL", "dest-beta", "false", "127.0.0.1", "2121", "alice", "/in", "/out"),
                Stream.of("SOURCE_PARTNER_ID", "SOURCE_PARTNER_SAVED", "SOURCE_PARTNER_TYPE", "DEST_PARTNER_ID",
                        "DEST_PARTNER_SAVED", "SOURCE_SERVER_ADDRESS", "SOURCE_SERVER_PORT",
                        "SOURCE_SERVER_ACCOUNT", "SOURCE_SERVER_DIRECTORY", "DEST_FILE_LOCATION")
                        .map(columns(back)::get).collect(Collectors.toList()));
        FileRecord file = (FileRecord) back.getFileRecords().get(0);
        // The expected destination name comes from the fixture job, not from a setter above.
        assertEquals("out-data.csv", file.getDestFilename());
        assertEquals("pgp -e data.csv", file.getCommand());
        assertEquals(1, store.getJobAuditCount());
        // Looking up an id that was never added gives null rather than an exception.
        assertNull(store.getTransaction("T9_other"));
    }

    @ParameterizedTest
    @ValueSource(strings = { "SQL", "XML" })
    void eachTransactionFilterKeepsOnlyItsRecords(String kind) {
        AuditStore store = store(kind);
        addThreeJobs(store);

        // An empty filter list keeps all three records.
        assertEquals(List.of("T1_a", "T2_b", "T3_c"), sortedIds(store.getTransactions(new ArrayList(), false)));
        // The range runs from 1 ms before D2 to D3 and T3_c, stamped exactly at D3, matches, so
        // the end bound is inclusive in both stores; T1_a at D1 is 31 days earlier and drops out.
        assertEquals(List.of("T2_b", "T3_c"), sortedIds(store.getTransactions(
                List.of(new DateRangeFilter(new Date(D2.getTime() - 1), D3)), false)));
        // "beta" finds only T2_b while "BETA" finds nothing, so text search must be case-sensitive
        // in both stores.
        assertEquals(List.of("T2_b"), sortedIds(store.getTransactions(List.of(new TextSearchFilter("beta")), false)));
        assertEquals(List.of(), sortedIds(store.getTransactions(List.of(new TextSearchFilter("BETA")), false)));
        // Plain names in an IdListFilter match the transaction name given to job(), T1 and T3, not
        // the record ids T1_a and T3_c.
        assertEquals(List.of("T1_a", "T3_c"), sortedIds(store.getTransactions(
                List.of(new IdListFilter(new Object[] { "T1", "T3" })), false)));
        // The "<All Outbound>" entry selects by direction instead of by name, so only the outbound
        // T2_b matches.
        assertEquals(List.of("T2_b"), sortedIds(store.getTransactions(
                List.of(new IdListFilter(new Object[] { "<All Outbound>" })), false)));
        // "report" matches report.txt and report2.txt as part of the name, and not data.csv.
        assertEquals(List.of("T1_a", "T3_c"), sortedIds(store.getTransactions(List.of(new FilenameFilter("report")), false)));
        // filters combine with AND
        assertEquals(List.of("T3_c"), sortedIds(store.getTransactions(
                List.of(new FilenameFilter("report"), new DateRangeFilter(D2, D3)), false)));
    }

    @ParameterizedTest
    @ValueSource(strings = { "SQL", "XML" })
    void eachActivityFilterKeepsOnlyItsRecords(String kind) {
        AuditStore store = store(kind);
        addThreeActivities(store);

        assertEquals(List.of("T3", "alpha", "key-7"), objectIds(store.getUserActivities(new ArrayList(), false)));
        // Activities stamped exactly at D2 and D3 both match, so a TimeRangeFilter includes both
        // of its bounds.
        assertEquals(List.of("T3", "key-7"), objectIds(store.getUserActivities(List.of(new TimeRangeFilter(D2, D3)), false)));
        assertEquals(List.of("key-7"), objectIds(store.getUserActivities(List.of(new UserIdFilter("oper")), false)));
        assertEquals(List.of("T3"), objectIds(store.getUserActivities(List.of(new UserIpFilter("192.168")), false)));
        assertEquals(List.of("key-7"), objectIds(store.getUserActivities(List.of(new ObjectIdFilter("key")), false)));
        assertEquals(List.of("alpha"), objectIds(store.getUserActivities(
                List.of(new ObjectTypeFilter(ObjectType.PARTNER)), false)));
        // admin has two activities; adding the TRANSACTION type filter leaves only T3, because
        // filters combine with AND.
        assertEquals(List.of("T3"), objectIds(store.getUserActivities(
                List.of(new UserIdFilter("admin"), new ObjectTypeFilter(ObjectType.TRANSACTION)), false)));
    }

    @ParameterizedTest
    @ValueSource(strings = { "SQL", "XML" })
    void oldestAndNewestStartDates(String kind) {
        AuditStore store = store(kind);
        // With no jobs stored, both the oldest and the newest start date are null.
        assertNull(store.getJobAuditDate());
        assertNull(store.getNewestJobAuditDate());

        addThreeJobs(store);

        // Oldest is D1 and newest is D3, equal to the millisecond.
        assertEquals(D1, store.getJobAuditDate());
        assertEquals(D3, store.getNewestJobAuditDate());
    }

    /**
     * Archiving copies the old records with their files to the archive and removes them from the
     * live tables; sequence numbers keep rising past the archived ones. A listing with no filter
     * reads the archived records' files from the archive.
     */
    @ParameterizedTest
    @ValueSource(strings = { "SQL", "XML" })
    void archiveMovesOldRecordsOutOfTheLiveTables(String kind) {
        AuditStore store = store(kind);
        addThreeJobs(store);
        // One day past the real clock, so the "new" activity lies after the D2 cutoff and is never
        // archived.
        Date future = new Date(System.currentTimeMillis() + DAY);
        store.addUserActivity(activity("admin", "10.0.0.1", ObjectType.USER, "new", future.getTime()));
        store.addUserActivity(activity("admin", "10.0.0.1", ObjectType.USER, "old1", D1.getTime()));
        store.addUserActivity(activity("admin", "10.0.0.1", ObjectType.USER, "old2", D2.getTime()));

        // T2_b, stamped exactly at D2, is among the ids, so the job cutoff includes its own date.
        List ids = store.getRecordsBefore(D2);
        // asRecords wraps the returned ids in bare records so sortedIds can read them.
        assertEquals(List.of("T1_a", "T2_b"), sortedIds(asRecords(ids)));
        store.archiveRecords(ids);
        // old1 at D1 and old2 at D2 fall on or before the cutoff; "new" does not.
        List seqs = store.getUserActivitiesBefore(D2);
        assertEquals(2, seqs.size());
        store.archiveUserActivities(seqs);

        // One live job, T3_c, and two archived ones, the oldest of which is T1_a at D1.
        assertEquals(1, store.getJobAuditCount());
        assertEquals(2, store.getJobAuditArchiveCount());
        assertEquals(D1, store.getJobAuditArchiveDate());
        // A single-record lookup doesn't find the archived T1_a, and a listing with false returns
        // only live records.
        assertNull(store.getTransaction("T1_a"));
        assertEquals(List.of("T3_c"), ids(store.getTransactions(new ArrayList(), false)));
        // With true, listings also read the archive: the filename filter finds archived T1_a and
        // live T3_c.
        List all = store.getTransactions(List.of(new FilenameFilter("report")), true);
        assertEquals(List.of("T1_a", "T3_c"), sortedIds(all));
        List everything = store.getTransactions(new ArrayList(), true);
        assertEquals(List.of("T1_a", "T2_b", "T3_c"), sortedIds(everything));
        // Each record, archived or live, must come back with its one file record; the record id is
        // the failure message.
        for (Object rec : everything) {
            assertEquals(1, ((AuditRecord) rec).getFileRecords().size(), ((AuditRecord) rec).getId());
        }
        // false lists only the live "new" activity; true adds the archived old1 and old2.
        assertEquals(List.of("new"), objectIds(store.getUserActivities(new ArrayList(), false)));
        assertEquals(List.of("new", "old1", "old2"), objectIds(store.getUserActivities(new ArrayList(), true)));

        UserActivity next = activity("admin", "10.0.0.1", ObjectType.USER, "next", future.getTime());
        store.addUserActivity(next);
        // addUserActivity stores the sequence number on the passed object; the fourth activity
        // added must get 4 even though two earlier ones now sit in the archive.
        assertEquals(4, next.getSequenceNumber());
    }

    /**
     * Wraps each id from getRecordsBefore in an otherwise empty AuditRecord with only the job
     * audit id set, so helpers that take records can be reused.
     */
    private static List asRecords(List ids) {
        List recs = new ArrayList();
        for (Object id : ids) {
            AuditRecord rec = new AuditRecord();
            rec.setJobAuditId((String) id);
            recs.add(rec);
        }
        return recs;
    }

    @Test
    void xmlAndSqlStoresAnswerTheSameListing() {
        // Both stores were emptied by emptyStores and now get the same jobs and activities, so
        // their answers can be compared directly.
        for (AuditStore store : Arrays.asList(sql, xml)) {
            addThreeJobs(store);
            addThreeActivities(store);
        }
        // Three filter sets: none, the text "a", and inbound direction combined with the filename
        // ".txt"; listings with true include any archived records.
        List<List> filterLists = List.of(new ArrayList(), List.of(new TextSearchFilter("a")),
                List.of(new IdListFilter(new Object[] { "<All Inbound>" }), new FilenameFilter(".txt")));
        for (List filters : filterLists) {
            // byId keys by record id in a TreeMap, so listing order doesn't matter but every
            // column of every record must match.
            assertEquals(byId(sql.getTransactions(filters, true)), byId(xml.getTransactions(filters, true)));
        }
        List<List> activityFilters = List.of(new ArrayList(), List.of(new UserIdFilter("admin")));
        for (List filters : activityFilters) {
            // activityText includes sequence numbers and timestamps, so both stores must number
            // and stamp each activity the same way.
            assertEquals(activityText(sql.getUserActivities(filters, false)),
                    activityText(xml.getUserActivities(filters, false)));
        }
    }

    private static Map<String, Map<String, String>> byId(List records) {
        // A TreeMap keeps the ids sorted; a second record with the same id would replace the
        // first.
        Map<String, Map<String, String>> map = new TreeMap<>();
        for (Object rec : records) {
            map.put(((AuditRecord) rec).getId(), columns((AuditRecord) rec));
        }
        return map;
    }

    private static List<String> activityText(List activities) {
        List<String> text = new ArrayList<>();
        for (Object o : activities) {
            UserActivity a = (UserActivity) o;
            // Joins all eight fields with spaces; a null field appears as "null" through string
            // concatenation.
            text.add(a.getSequenceNumber() + " " + a.getTimestamp() + " " + a.getUserId() + " " + a.getUserIpAddress()
                    + " " + a.getObjectType() + " " + a.getObjectId() + " " + a.getAction() + " " + a.getComment());
        }
        // Sorting makes the comparison ignore the order each store lists activities in.
        Collections.sort(text);
        return text;
    }
}
