package diplomat.server.db.diplomat.sql;

import diplomat.common.CertificateInfo;
import diplomat.common.DatabaseType;
import diplomat.common.DbSettings;
import diplomat.server.Codec;
import diplomat.server.db.sql.AbstractTableDao;
import diplomat.server.db.sql.FieldAccessor;
import diplomat.server.db.sql.TableDef;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * TablePersistor
 *
 * DAO for one record table of the Diplomat DB: one row per record, its id in DBID, its record
 * type in DBTYPE and the record itself, serialized and Base64-encoded, in the DBXML CLOB.
 */
public class TablePersistor extends AbstractTableDao {

    public TablePersistor(TableDef tdef) {
        super(tdef, new DbSettings(DatabaseType.JDB), new RecordAccessor());
    }

    @Override
    protected StoredRecord newRecord() {
        return new StoredRecord();
    }

    /**
     * Inserts one record. Truncation warnings are dropped: DBID and DBTYPE fit their columns and
     * DBXML is bounded by the CLOB length.
     */
    public void insert(Connection con, CertificateInfo record) throws SQLException {
        super.insert(con, new StoredRecord(record), new ArrayList());
    }

    /**
     * Replaces the row of the record with the same DBID.
     */
    public void update(Connection con, CertificateInfo record) throws SQLException {
        super.update(con, new StoredRecord(record), "DBID", new ArrayList());
    }

    /**
     * Returns every record of the table, each as the CertificateInfo subclass it was stored as.
     */
    @Override
    public List findAll(Connection con) throws SQLException {
        List result = new ArrayList();
        for (Iterator i = super.findAll(con).iterator(); i.hasNext(); ) {
            result.add(((StoredRecord) i.next()).record);
        }
        return result;
    }

    /**
     * Returns the greatest DBID of the table, or null when it is empty.
     */
    public String queryMaxId(Connection con) throws SQLException {
        return queryMax(con, "DBID");
    }

    /**
     * One row: the record, or the stored type and text while it is being read.
     */
    static class StoredRecord {
        CertificateInfo record;
        String dbid;
        String dbtype;

        StoredRecord() {
        }

        StoredRecord(CertificateInfo record) {
            this.record = record;
            // A record kept once per server (configuration, job suspension) may have no id; its
            // row is then keyed by its record type.
            this.dbid = (record.getId() != null) ? record.getId() : record.getRecordType().toString();
            this.dbtype = record.getRecordType().toString();
        }
    }

    /**
     * Maps DBID, DBTYPE and DBXML to a StoredRecord.
     */
    static class RecordAccessor implements FieldAccessor {

        @Override
        public String getValue(Object obj, String colName) {
            StoredRecord row = (StoredRecord) obj;
            String value = null;
            if (colName.equalsIgnoreCase("DBID")) {
                value = row.dbid;
            } else if (colName.equalsIgnoreCase("DBTYPE")) {
                value = row.dbtype;
            } else if (colName.equalsIgnoreCase("DBXML")) {
                value = serialize(row.record);
            }
            return value;
        }

        @Override
        public void setValue(Object obj, String colName, String value) throws SQLException {
            StoredRecord row = (StoredRecord) obj;
            if (colName.equalsIgnoreCase("DBID")) {
                row.dbid = value;
            } else if (colName.equalsIgnoreCase("DBTYPE")) {
                row.dbtype = value;
            } else if (colName.equalsIgnoreCase("DBXML")) {
                row.record = deserialize(value, row.dbid);
            }
        }

        private static String serialize(CertificateInfo record) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(record);
                out.close();
                return Codec.encode(bytes.toByteArray());
            } catch (IOException e) {
                // ByteArrayOutputStream does not fail, so this is a record that cannot be serialized.
                throw new IllegalStateException("Cannot serialize " + record.getRecordType() + " record " + record.getId(), e);
            }
        }

        private static CertificateInfo deserialize(String text, String dbid) throws SQLException {
            if (text == null) {
                throw new SQLException("Empty record " + dbid);
            }
            try {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Codec.decode(text)));
                try {
                    return (CertificateInfo) in.readObject();
                } finally {
                    in.close();
                }
            } catch (IOException | ClassNotFoundException | ClassCastException e) {
                throw new SQLException("Cannot read record " + dbid, e);
            }
        }
    }
}
