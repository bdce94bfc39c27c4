package diplomat.server.managers.audit;

import static diplomat.server.db.audit.AuditFixtures.ids;
import static diplomat.server.db.audit.AuditFixtures.job;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import diplomat.common.ActionType;
import diplomat.common.ArchiveSettings;
import diplomat.common.AuditConstants;
import diplomat.common.AuditDbType;
import diplomat.common.AuditRecord;
import diplomat.common.AuditTrailRequest;
import diplomat.common.ClientConnection;
import diplomat.common.DbSettings;
import diplomat.common.EmptyResponse;
import diplomat.common.PagingConfig;
import diplomat.common.ServerException;
import diplomat.common.UserActivity;
import diplomat.common.UserRef;
import diplomat.model.DeliveryType;
import diplomat.model.Direction;
import diplomat.model.IdListFilter;
import diplomat.model.PagingLevel;
import diplomat.model.UserIdFilter;
import diplomat.server.StartedServer;
import diplomat.server.db.audit.AuditFixtures;
import diplomat.server.managers.ActivityManager;
import diplomat.server.managers.AuditTrailExecutor;
import diplomat.server.managers.AuditTrailManager;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The audit trail manager of the started server. The licence leaves AUDIT_TRAIL and USER_ACTIVITY
 * off, so the tests begin behind that gate: they open the store as a granted licence would
 * (reinitialize) and hand it the records that a run and a user action make.
 */
class AuditTrailManagerTest {
    private static DbSettings db;
    private static AuditTrailManager manager;

    @BeforeAll
    static void startServer() throws Exception {
        StartedServer.get();
        db = AuditFixtures.createScratchDb();
        manager = AuditTrailManager.getInstance();
    }

    @AfterAll
    static void closeStore() throws Exception {
        manager.reinitialize(new ArchiveSettings(), false);
        AuditFixtures.dropScratchDb(db);
    }

    private static ArchiveSettings active(DbSettings dbSettings) {
        ArchiveSettings settings = new ArchiveSettings();
        settings.setActive(true);
        settings.setDbSettings(dbSettings);
        return settings;
    }

    @BeforeEach
    void openSqlStore() {
        assertTrue(manager.reinitialize(active(db), false));
    }

    private static List poll(String listId) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            List list = manager.retrieveFilteredList(listId);
            if (list != null) {
                return list;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("list " + listId + " not ready");
    }

    private static List transactions(String transactionId) throws Exception {
        return poll(manager.startFilteredAuditList(List.of(new IdListFilter(new Object[] { transactionId })), false));
    }

    /** An activity as ActivityManager makes it for a change of a user account. */
    private static UserActivity userAction(String admin) {
        UserRef user = new UserRef();
        user.setId("0007");
        return new UserActivity(user, "User", new ClientConnection(admin, "127.0.0.1"), ActionType.UPDATE, "locked");
    }

    @Test
    void aRunsRecordAndAUserActionAreListedBack() throws Exception {
        manager.addAuditRecord(job("M1_run", "M1", Direction.INBOUND, new Date(), "alpha", "in.txt"), null);
        manager.addUserActivity(userAction("m1admin"));

        assertEquals(List.of("M1_run"), ids(transactions("M1")));
        List activities = poll(manager.startFilteredActivityList(List.of(new UserIdFilter("m1admin")), false));
        assertEquals(1, activities.size());
        UserActivity act = (UserActivity) activities.get(0);
        assertEquals("0007", act.getObjectId());
        assertEquals("127.0.0.1", act.getUserIpAddress());
        assertEquals(List.of(1), poll(manager.startFilteredAuditList(
                List.of(new IdListFilter(new Object[] { "M1" })), true)));
    }

    @Test
    void theExecutorStartsAListingAndHandsItOutWhenPolled() throws Exception {
        manager.addAuditRecord(job("M2_run", "M2", Direction.OUTBOUND, new Date(), "beta", "out.txt"), null);
        AuditTrailExecutor executor = new AuditTrailExecutor();
        AuditTrailRequest start = new AuditTrailRequest(5);
        start.setRecords(List.of(new IdListFilter(new Object[] { "M2" })));
        AuditTrailRequest poll = new AuditTrailRequest(2);
        poll.setListId((String) executor.execute(start, ClientConnection.SYSTEM));

        Serializable result = executor.execute(poll, ClientConnection.SYSTEM);
        for (int i = 0; i < 200 && result instanceof EmptyResponse; i++) {
            Thread.sleep(50);
            result = executor.execute(poll, ClientConnection.SYSTEM);
        }
        assertEquals(List.of("M2_run"), ids((List) result));
        assertThrows(ServerException.class, () -> executor.execute(poll, ClientConnection.SYSTEM));
        assertThrows(ServerException.class, () -> manager.retrieveFilteredList("no-such-list"));
        // the licence leaves the audit trail off, so the server reports no records
        assertEquals(Boolean.FALSE, executor.execute(new AuditTrailRequest(1), ClientConnection.SYSTEM));
        assertThrows(ServerException.class, () -> executor.execute(new AuditTrailRequest(11), ClientConnection.SYSTEM));
    }

    @Test
    void emailAndPagingUpdatesReachTheStoredRecord() throws Exception {
        AuditRecord rec = job("M3_run", "M3", Direction.OUTBOUND, new Date(), "beta", "out.txt");
        rec.setPagingType(DeliveryType.EMAIL);
        rec.setPagingLevel(PagingLevel.LOG_CRITICAL);
        manager.addAuditRecord(rec, null);

        manager.updateEmailOptions("M3_run", true, true, List.of("ops@example.com"));
        manager.updatePagingInfo("M3_run", true, new PagingConfig(), null);

        AuditRecord back = (AuditRecord) transactions("M3").get(0);
        assertTrue(back.isBusinessEmail());
        assertEquals("ops@example.com", back.getBusinessEmailAddresses());
        assertTrue(back.isPagingAttempted());
        assertTrue(back.isPagingSuccessful());
        assertThrows(ServerException.class, () -> manager.updatePagingInfo("M3_none", false, null, null));
    }

    @Test
    void archiveNowMovesOldRecordsAndReportsItsStatus() throws Exception {
        manager.addAuditRecord(job("M4_old", "M4", Direction.INBOUND, new Date(1577872800000L), "alpha", "a"), null);
        manager.addAuditRecord(job("M4_new", "M4", Direction.INBOUND, new Date(System.currentTimeMillis() + 3600000),
                "alpha", "b"), null);
        assertEquals(new Date(1577872800000L), manager.getOldestRecordDate());

        manager.startArchive(false);
        for (int i = 0; i < 200 && manager.isArchiving(); i++) {
            Thread.sleep(50);
        }

        assertTrue(manager.getArchiverStatus().startsWith("Complete"), manager.getArchiverStatus());
        assertEquals(List.of("M4_new"), ids(transactions("M4")));
        assertNotNull(manager.getArchiveDate());
        assertFalse(manager.isArchiveEnabled());
    }

    @Test
    void theXmlStoreListsRecordsButLeavesDatesAndArchiveToSql() throws Exception {
        DbSettings xml = new DbSettings(null);
        xml.setType(AuditDbType.XML);
        assertTrue(manager.reinitialize(active(xml), false));

        manager.addAuditRecord(job("M5_run", "M5", Direction.INBOUND, new Date(), "alpha", "in.txt"), null);

        assertEquals(List.of("M5_run"), ids(transactions("M5")));
        assertEquals(AuditConstants.DEFAULT_DATE, manager.getOldestRecordDate());
        assertThrows(ServerException.class, () -> manager.startArchive(false));
    }

    @Test
    void activityManagerStoresNothingWhileTheLicenceLeavesUserActivityOff() throws Exception {
        UserRef user = new UserRef();
        user.setId("0008");
        ActivityManager.getInstance().logUserActivity(user, "User", new ClientConnection("m6admin", "127.0.0.1"),
                ActionType.UPDATE, "locked");

        List activities = poll(manager.startFilteredActivityList(List.of(new UserIdFilter("m6admin")), false));
        assertTrue(activities.isEmpty());
    }
}
