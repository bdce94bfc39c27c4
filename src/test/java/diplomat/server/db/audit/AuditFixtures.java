package diplomat.server.db.audit;

import diplomat.common.AuditRecord;
import diplomat.common.DatabaseDestination;
import diplomat.common.DatabaseType;
import diplomat.common.DbSettings;
import diplomat.common.FileRecord;
import diplomat.common.KeyReference;
import diplomat.common.Partner;
import diplomat.common.UserActivity;
import diplomat.model.DeliveryType;
import diplomat.model.Direction;
import diplomat.model.FileCompletionStatus;
import diplomat.model.JobCompletionStatus;
import diplomat.model.ObjectType;
import diplomat.common.ActionType;
import diplomat.server.db.audit.sql.AuditRecordFieldMapper;
import diplomat.server.db.sql.ColumnDef;
import diplomat.server.db.sql.DefinitionParser;
import diplomat.server.db.sql.TableDef;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test data of the audit store tests, and scratch databases on the MariaDB of the machine
 * (127.0.0.1:3306, root, no password), each created for a test class and dropped after it.
 */
public final class AuditFixtures {
    private static final String SERVER = "jdbc:mysql://127.0.0.1:3306/";
    private static final AtomicInteger scratchCount = new AtomicInteger();

    private AuditFixtures() {
    }

    /** Creates an empty database of its own name and returns the settings that reach it. */
    public static DbSettings createScratchDb() throws SQLException {
        String name = "audit_test_" + ProcessHandle.current().pid() + "_" + scratchCount.incrementAndGet();
        execute("CREATE DATABASE " + name);
        DbSettings settings = new DbSettings(DatabaseType.MYSQL);
        settings.setDatabaseName(name);
        settings.setUrl(SERVER + name + "?useSSL=false");
        settings.setUser("root");
        settings.setPassword(new char[0]);
        return settings;
    }

    public static void dropScratchDb(DbSettings settings) throws SQLException {
        if (settings != null) {
            execute("DROP DATABASE IF EXISTS " + settings.getDatabaseName());
        }
    }

    /** Runs statements on a connection to the database of the settings. */
    public static void execute(DbSettings settings, String... sql) throws SQLException {
        try (Connection con = DriverManager.getConnection(settings.getUrl(), "root", "");
             Statement st = con.createStatement()) {
            for (String s : sql) {
                st.execute(s);
            }
        }
    }

    private static void execute(String sql) throws SQLException {
        try (Connection con = DriverManager.getConnection(SERVER + "test?useSSL=false", "root", "");
             Statement st = con.createStatement()) {
            st.execute(sql);
        }
    }

    /**
     * A job record as a run of a local-folder transaction leaves it, with one file record: from a
     * shared (saved) partner to the transaction's own destination.
     */
    public static AuditRecord job(String id, String transactionId, Direction direction, Date start,
            String partner, String fileName) {
        KeyReference transaction = new KeyReference(direction, transactionId);
        transaction.setSourcePartner(new Partner());
        transaction.getSourcePartner().setId(partner);
        transaction.getSourcePartner().setTransport(new DatabaseDestination());
        transaction.getDestinationPartner().setId("dest-" + partner);
        AuditRecord rec = new AuditRecord(start, transaction);
        rec.setJobAuditId(id);
        rec.setStatus(JobCompletionStatus.SUCCESSFUL);
        rec.setStatusReason("done");
        rec.setEndTime(new Date(start.getTime() + 1500));
        // the run's calls: the partners' names (empty for its own partners) and folders
        rec.setSourceName("");
        rec.setSourceDirectory("/in");
        rec.setDestinationName("");
        rec.setDestinationDirectory("/out");
        rec.setRunNow(true);
        rec.setPagingType(DeliveryType.NO_PAGING);
        rec.setTotalAttempts(1);
        FileRecord file = new FileRecord();
        file.setSourceFilename(fileName);
        file.setSourceTransferred(true);
        file.setSourceFileSize(42);
        file.setDestWriteAttempted(true);
        file.setDestWritten(true);
        file.setDestFilename("out-" + fileName);
        file.setDestFileSize(42);
        file.setFileStatus(FileCompletionStatus.SUCCESSFUL);
        rec.addFileRecord(file);
        return rec;
    }

    public static UserActivity activity(String user, String ip, ObjectType type, String objectId, long time) {
        UserActivity act = new UserActivity();
        act.setUserId(user);
        act.setUserIpAddress(ip);
        act.setObjectType(type);
        act.setObjectId(objectId);
        act.setAction(ActionType.UPDATE);
        act.setComment("changed " + objectId);
        act.setTimestamp(time);
        return act;
    }

    /** Every JOB_AUDIT column value of the record, as the SQL store writes them. */
    public static Map<String, String> columns(AuditRecord rec) {
        AuditRecordFieldMapper mapper = new AuditRecordFieldMapper();
        Map<String, String> values = new LinkedHashMap<>();
        for (Iterator i = jobTable().getColumns().iterator(); i.hasNext();) {
            String name = ((ColumnDef) i.next()).getName();
            values.put(name, mapper.getValue(rec, name));
        }
        return values;
    }

    private static TableDef jobTable() {
        List defs = new DefinitionParser("diplomat/server/db/audit/sql/sqlDbDefinition.xml").parse();
        for (Object def : defs) {
            if (((TableDef) def).getName().equals("JOB_AUDIT")) {
                return (TableDef) def;
            }
        }
        throw new IllegalStateException("no JOB_AUDIT table");
    }

    /** The ids of the records, in the order given. */
    public static List<String> ids(List records) {
        List<String> ids = new ArrayList<>();
        for (Object rec : records) {
            ids.add(((AuditRecord) rec).getId());
        }
        return ids;
    }
}
