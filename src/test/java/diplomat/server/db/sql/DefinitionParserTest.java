/*
 * Parses the test definition resource, from which AbstractTableDaoTest also builds its tables, and
 * checks the tables, columns and foreign key it yields. A missing resource, or a definition the
 * parser rejects, ends in ServerException.
 */
package diplomat.server.db.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import diplomat.common.ServerException;

import java.util.List;

import org.junit.jupiter.api.Test;

/** A definition file parses into tables, columns and keys. */
class DefinitionParserTest {

    /**
     * This classpath resource path is shared with AbstractTableDaoTest, so a change to the file
     * affects both tests.
     */
    static final String DEFINITION = "diplomat/server/db/sql/testDefinition.xml";

    @Test
    void parsesTablesColumnsAndKeys() {
        List tables = new DefinitionParser(DEFINITION).parse();
        assertEquals(2, tables.size());

        TableDef parent = (TableDef) tables.get(0);
        assertEquals("PARENT", parent.getName());
        assertEquals("ID", parent.getPrimaryKey());
        assertNull(parent.getForeignKey());
        List columns = parent.getColumns();
        assertEquals(4, columns.size());
        // ID is the only column that may not be null. NOTE alone truncates on the left, which the
        // DAO test's truncation check relies on.
        assertColumn((ColumnDef) columns.get(0), "ID", SqlType.VARCHAR, 8, false, false);
        assertColumn((ColumnDef) columns.get(1), "NAME", SqlType.VARCHAR, 5, true, false);
        assertColumn((ColumnDef) columns.get(2), "NOTE", SqlType.VARCHAR, 5, true, true);
        // An INTEGER column has no length, reported as -1.
        assertColumn((ColumnDef) columns.get(3), "AMOUNT", SqlType.INTEGER, -1, true, false);

        // The second table carries the foreign key from PARENT_ID to PARENT.ID that makes deleting
        // a parent cascade in the DAO test.
        ForeignKeyDef fk = ((TableDef) tables.get(1)).getForeignKey();
        assertEquals("FK_CHILD_PARENT", fk.getConstraintName());
        assertEquals("PARENT_ID", fk.getFieldName());
        assertEquals("PARENT", fk.getParentTable());
        assertEquals("ID", fk.getParentField());
    }

    @Test
    void rejectsMissingResourceAndUnknownElement() {
        ServerException missing = assertThrows(ServerException.class,
                () -> new DefinitionParser("diplomat/server/db/sql/none.xml").parse());
        // A missing resource is told apart by its message, not by a distinct exception type.
        assertTrue(missing.getMessage().contains("not found"));
        assertThrows(ServerException.class,
                () -> new DefinitionParser("diplomat/server/db/sql/badDefinition.xml").parse());
    }

    private static void assertColumn(ColumnDef c, String name, SqlType type, int length, boolean nullAllowed,
            boolean truncateLeft) {
        assertEquals(name, c.getName());
        assertEquals(type, c.getType());
        assertEquals(length, c.getLength());
        assertEquals(nullAllowed, c.isNullAllowed());
        assertEquals(truncateLeft, c.isTruncateLeft());
    }
}
