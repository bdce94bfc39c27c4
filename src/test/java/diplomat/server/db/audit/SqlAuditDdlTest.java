/*
 * Checks, on a new scratch database per test, that the SQL audit schema comes out right two ways:
 * created by SqlAuditStore.initialize on first use, or from the script CreateDDL.main writes,
 * split on semicolons and executed. Each path must yield exactly the seven tables in TABLES, and a
 * store opened afterwards must read back its version stamp.
 */
package diplomat.server.db.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import diplomat.common.DbSettings;
import diplomat.server.db.audit.sql.SqlAuditStore;
import diplomat.server.db.sql.CreateDDL;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The SQL audit tables on MariaDB: made on first use, or from the DDL that CreateDDL writes. */
class SqlAuditDdlTest {
    /**
     * Kept in sorted order to match tables(), which upper-cases and sorts the names SHOW TABLES
     * returns.
     */
    private static final List<String> TABLES = List.of("DB_VERSION", "FILE_AUDIT", "FILE_AUDIT_ARCHIVE",
            "JOB_AUDIT", "JOB_AUDIT_ARCHIVE", "USER_ACTIVITY", "USER_ACTIVITY_ARCHIVE");

    private DbSettings db;

    @BeforeEach
    void createDb() throws Exception {
        db = AuditFixtures.createScratchDb();
    }

    @AfterEach
    void dropDb() throws Exception {
        AuditFixtures.dropScratchDb(db);
    }

    private List<String> tables() throws SQLException {
        List<String> names = new ArrayList<>();
        try (Connection con = DriverManager.getConnection(db.getUrl(), "root", "");
             ResultSet rs = con.createStatement().executeQuery("SHOW TABLES")) {
            while (rs.next()) {
                // Upper-casing makes the comparison ignore the case in which the database reports
                // table names.
                names.add(rs.getString(1).toUpperCase());
            }
        }
        names.sort(null);
        return names;
    }

    @Test
    void firstUseCreatesTheTablesAndStampsTheVersion() throws Exception {
        new SqlAuditStore(db).initialize(db);
        assertEquals(TABLES, tables());

        // A second store runs initialize again on tables that already exist and must read back the
        // version the first one stamped.
        SqlAuditStore reopened = new SqlAuditStore(db);
        reopened.initialize(db);
        assertEquals("Trial 6.0", reopened.getVersion());
    }

    /** The DDL file creates every table, and the store then opens them as they are. */
    @Test
    void createDdlWritesADdlThatMariaDbAccepts(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("audit.sql");
        CreateDDL.main(new String[] { file.toString() });

        String ddl = Files.readString(file);
        List<String> statements = new ArrayList<>();
        // Blank pieces, such as whitespace after the final semicolon, are dropped before
        // execution.
        for (String statement : ddl.split(";")) {
            if (!statement.isBlank()) {
                statements.add(statement);
            }
        }
        AuditFixtures.execute(db, statements.toArray(new String[0]));
        assertEquals(TABLES, tables());

        // The store must accept tables made by the script: it reads the version and counts zero
        // jobs.
        SqlAuditStore store = new SqlAuditStore(db);
        store.initialize(db);
        assertEquals("Trial 6.0", store.getVersion());
        assertEquals(0, store.getJobAuditCount());
    }
}
