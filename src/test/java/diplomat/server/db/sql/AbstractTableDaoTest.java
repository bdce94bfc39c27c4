/*
 * Exercises the table DAO against an embedded Derby database created fresh in a temporary folder
 * for each test, using the two tables of the shared test definition: a parent, and a child whose
 * foreign key points at it. Rows are plain maps from column name to string, so results compare by
 * equals with maps built by row. Each test works through the one connection of a SqlSession. Setup
 * creates the tables before each test, and teardown rolls back and shuts Derby down after it.
 */
package diplomat.server.db.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import diplomat.common.DatabaseType;
import diplomat.common.DbSettings;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The table DAO's DDL, inserts, updates, queries and counts, and the session's commit, on embedded Derby. */
class AbstractTableDaoTest {

    /** A row is a map from column name to value. */
    static class MapDao extends AbstractTableDao {
        /**
         * Reads and writes columns as map entries, so every value passes through the DAO as a
         * string, and a column absent from the map reads as null.
         */
        MapDao(TableDef table) {
            super(table, new DbSettings(DatabaseType.JDB), new FieldAccessor() {
                public String getValue(Object obj, String colName) {
                    return ((Map<String, String>) obj).get(colName);
                }

                public void setValue(Object obj, String colName, String value) {
                    ((Map<String, String>) obj).put(colName, value);
                }
            });
        }

        /**
         * Records from queries are these maps, so they compare equal to maps built by row with the
         * same entries.
         */
        @Override
        protected Object newRecord() {
            return new HashMap<String, String>();
        }
    }

    @TempDir
    Path dir;
    private String url;
    private SqlSession session;
    private Connection con;
    private MapDao parent;
    private MapDao child;

    @BeforeAll
    static void derbyLog(@TempDir Path logDir) {
        System.setProperty("derby.stream.error.file", logDir.resolve("derby.log").toString());
    }

    @BeforeEach
    void createTables() throws SQLException {
        // The database lives in this test's own temporary folder, so no rows carry over between
        // tests; create=true makes Derby build it on the first connect.
        url = "jdbc:derby:" + dir.resolve("db");
        session = new SqlSession(DatabaseType.JDB, url + ";create=true", "diplomat", "pw".toCharArray());
        con = session.getConnection();
        List tables = new DefinitionParser(DefinitionParserTest.DEFINITION).parse();
        parent = new MapDao((TableDef) tables.get(0));
        child = new MapDao((TableDef) tables.get(1));
        // The parent table goes first because the child's foreign key refers to it.
        parent.createTable(con);
        child.createTable(con);
    }

    @AfterEach
    void shutDown() {
        // Drops any uncommitted work before the database is shut down.
        session.rollback();
        try {
            DriverManager.getConnection(url + ";shutdown=true");
        } catch (SQLException expected) {
            // Derby reports a shutdown as an exception.
        }
    }

    @Test
    void insertsAndQueries() throws SQLException {
        // On an empty table the maximum comes back as null.
        assertNull(parent.queryMax(con, "ID"));
        insertParents();

        assertEquals(3, parent.count(con));
        assertEquals(3, parent.findAll(con).size());
        assertEquals(row("2", "bob", "n2", "20"), parent.findOne(con, "ID", "2"));
        assertNull(parent.findOne(con, "ID", "9"));
        assertEquals(Arrays.asList(row("3", "cy", "n3", "30")), parent.findByField(con, "NAME", "cy"));
        // ID is a VARCHAR, so at most "2" matches the rows "1" and "2": two rows.
        assertEquals(2, parent.findAtMost(con, "ID", "2").size());
        assertEquals("3", parent.queryMax(con, "ID"));
        assertEquals("1", parent.queryMin(con, "ID"));

        QueryResult all = parent.selectAll(con);
        assertEquals(3, all.getRowCount());
        // Each raw row holds one value per parent column: ID, NAME, NOTE and AMOUNT.
        assertEquals(4, all.getRow(0).size());
    }

    @Test
    void updatesEveryOtherColumnByKey() throws SQLException {
        insertParents();
        // The key column picks the row and the other columns of the map are written to it.
        parent.update(con, row("2", "bo", "new", "21"), "ID", new ArrayList());

        assertEquals(row("2", "bo", "new", "21"), parent.findOne(con, "ID", "2"));
        assertEquals(row("1", "al", "n1", "10"), parent.findOne(con, "ID", "1"));
    }

    @Test
    void truncatesLongValuesAndReportsThem() throws SQLException {
        List warnings = new ArrayList();
        // NAME and NOTE are both 5 long in the definition: NAME is cut on the right to abcde,
        // while NOTE truncates on the left and keeps the last five characters, cdefg. AMOUNT may
        // be null.
        parent.insert(con, row("1", "abcdefg", "abcdefg", null), warnings);

        assertEquals(row("1", "abcde", "cdefg", null), parent.findOne(con, "ID", "1"));
        // There is one FieldTruncation per shortened column, in column order, each holding the
        // field name, the original value and the stored value.
        assertEquals(2, warnings.size());
        FieldTruncation name = (FieldTruncation) warnings.get(0);
        assertEquals(Arrays.asList("NAME", "abcdefg", "abcde"),
                Arrays.asList(name.getFieldName(), name.getOriginalValue(), name.getTruncatedValue()));
        assertEquals("cdefg", ((FieldTruncation) warnings.get(1)).getTruncatedValue());
    }

    @Test
    void deletesByFieldAndAllWithForeignKeyCascade() throws SQLException {
        insertParents();
        // The child row points at parent 1 through PARENT_ID.
        Map<String, String> kid = new HashMap<>(Map.of("ID", "k1", "PARENT_ID", "1"));
        child.insert(con, kid, new ArrayList());

        // Deleting parent 1 also removes its child row through the foreign key's cascade, so the
        // child count drops to zero.
        parent.deleteByField(con, "ID", "1");
        assertEquals(2, parent.count(con));
        assertEquals(0, child.count(con));

        parent.deleteAll(con);
        assertEquals(0, parent.count(con));
    }

    /** A commit that the database cannot make reaches the caller. */
    @Test
    void failedCommitIsThrown() throws SQLException {
        insertParents();
        try {
            // Shutting Derby down under the session's open connection leaves the inserted rows
            // uncommitted, so the commit below has to fail.
            DriverManager.getConnection(url + ";shutdown=true");
        } catch (SQLException expected) {
            // Derby reports a shutdown as an exception.
        }

        assertThrows(SQLException.class, session::commit);
    }

    private void insertParents() throws SQLException {
        // Three parents with IDs 1 to 3, against which the query results are checked.
        parent.insert(con, row("1", "al", "n1", "10"), new ArrayList());
        parent.insert(con, row("2", "bob", "n2", "20"), new ArrayList());
        parent.insert(con, row("3", "cy", "n3", "30"), new ArrayList());
    }

    /**
     * Builds a parent row with all four columns; a null argument becomes a null entry.
     */
    private static Map<String, String> row(String id, String name, String note, String amount) {
        Map<String, String> row = new HashMap<>();
        row.put("ID", id);
        row.put("NAME", name);
        row.put("NOTE", note);
        row.put("AMOUNT", amount);
        return row;
    }
}
