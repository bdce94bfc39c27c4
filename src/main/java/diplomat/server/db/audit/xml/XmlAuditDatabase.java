/*
 * Keeps the audit tables as XML files, each row held in memory as an ordered map of column name to
 * text value. readRows parses a table file into a list of such maps, the public methods change or
 * filter those lists, and writeRows serializes a list to a temporary file that then replaces the
 * table file. toRow and fromRow convert between maps and AuditRecord, FileRecord or UserActivity
 * objects through the column mappers. initialize has to run first, since toRow looks up column
 * lists in the table definitions it loads. The public methods that touch files are synchronized on
 * the instance, so one read-change-write sequence finishes before the next begins.
 */
package diplomat.server.db.audit.xml;

import diplomat.common.ActivityFilter;
import diplomat.common.AuditDbType;
import diplomat.common.AuditRecord;
import diplomat.common.DbSettings;
import diplomat.common.FileRecord;
import diplomat.common.ServerException;
import diplomat.common.UserActivity;
import diplomat.model.TransactionFilter;
import diplomat.server.db.audit.AuditStore;
import diplomat.server.db.audit.sql.AuditEventColumns;
import diplomat.server.db.audit.sql.AuditRecordFieldMapper;
import diplomat.server.db.audit.sql.JobAuditColumns;
import diplomat.server.db.sql.ColumnDef;
import diplomat.server.db.sql.DefinitionParser;
import diplomat.server.db.sql.FieldAccessor;
import diplomat.server.db.sql.SqlUtils;
import diplomat.server.db.sql.TableDef;
import diplomat.server.job.Transaction;
import diplomat.server.log.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Audit store kept in XML files under the audit folder: one file per table of the SQL audit
 * definition (JOB_AUDIT.xml, FILE_AUDIT.xml, USER_ACTIVITY.xml, their archives and DB_VERSION.xml),
 * each row holding the column values that the SQL store writes, through the same column mappers.
 * Every call reads and rewrites the files it needs; nothing is kept open.
 */
public class XmlAuditDatabase extends AuditStore
{
    /**
     * Stamped into DB_VERSION when the folder holds no version row yet.
     */
    private static final String TRIAL_VERSION = "Trial 6.0";

    private final File xmlDir;
    /**
     * Table definitions keyed by table name; filled by initialize and read by toRow for each
     * table's column order.
     */
    private final Map tables = new Hashtable();
    /**
     * Cached VERSION value of DB_VERSION; null until initialize or setVersion sets it.
     */
    private String version;

    /**
     * No file access here; the folder is created and read in initialize.
     */
    public XmlAuditDatabase(File xmlDir)
    {
        this.xmlDir = xmlDir;
    }

    @Override
    public AuditDbType getStorageType()
    {
        return AuditDbType.XML;
    }

    @Override
    public String getVersion()
    {
        return version;
    }

    /**
     * Reads the table definitions and the stored version; a folder with no version is stamped with
     * the trial version.
     */
    @Override
    public synchronized void initialize(DbSettings settings) throws ServerException
    {
        // Cleared first, so if reading DB_VERSION throws, getVersion returns null rather than a
        // value from an earlier call.
        version = null;
        List defs = new DefinitionParser("diplomat/server/db/audit/sql/sqlDbDefinition.xml").parse();
        for (Iterator i = defs.iterator(); i.hasNext();)
        {
            TableDef def = (TableDef) i.next();
            tables.put(def.getName(), def);
        }
        // mkdirs is tried only when the path is not already a directory; a failure to create it
        // stops initialization.
        if (!xmlDir.isDirectory() && !xmlDir.mkdirs())
            throw new ServerException("Cannot create audit db xml directory: " + xmlDir.getAbsolutePath());

        // A missing DB_VERSION file reads as no rows, so a new folder gets the trial stamp, and
        // setVersion then creates the file.
        List rows = readRows("DB_VERSION");
        if (rows.isEmpty())
        {
            setVersion(TRIAL_VERSION);
            Logger.info("Version set to " + TRIAL_VERSION + " in XML audit DB " + xmlDir.getAbsolutePath());
        }
        else
            version = (String) ((Map) rows.get(0)).get("VERSION");
    }

    @Override
    public synchronized void setVersion(String version) throws ServerException
    {
        // DB_VERSION always holds a single row with DBID "1"; rewriting the file replaces any
        // earlier row.
        Map row = new LinkedHashMap();
        row.put("DBID", "1");
        row.put("VERSION", version);
        List rows = new ArrayList();
        rows.add(row);
        writeRows("DB_VERSION", rows);
        // The cached version changes only after the file write succeeds, so a failed write leaves
        // the old value in place.
        this.version = version;
    }

    @Override
    public void release()
    {
        // no files are held open
    }

    /**
     * All four tables are loaded before any id is moved. An id with no rows moves nothing, and a
     * repeated id finds nothing the second time. File rows follow their job through the shared
     * JOB_AUDIT_ID.
     */
    @Override
    public synchronized void archiveRecords(List ids) throws ServerException
    {
        List jobs = readRows("JOB_AUDIT");
        List files = readRows("FILE_AUDIT");
        List archivedJobs = readRows("JOB_AUDIT_ARCHIVE");
        List archivedFiles = readRows("FILE_AUDIT_ARCHIVE");
        for (Iterator i = ids.iterator(); i.hasNext();)
        {
            String id = (String) i.next();
            moveRows(jobs, archivedJobs, "JOB_AUDIT_ID", id);
            moveRows(files, archivedFiles, "JOB_AUDIT_ID", id);
        }
        // The archive is written first, so a failure in between leaves copies rather than losses.
        writeRows("JOB_AUDIT_ARCHIVE", archivedJobs);
        writeRows("FILE_AUDIT_ARCHIVE", archivedFiles);
        // Of the live tables, file rows are written before job rows, the same order addTransaction
        // uses.
        writeRows("FILE_AUDIT", files);
        writeRows("JOB_AUDIT", jobs);
    }

    @Override
    public synchronized List getRecordsBefore(Date date) throws ServerException
    {
        // Returns JOB_AUDIT_ID values of live jobs only; archived jobs are not searched.
        return valuesAtOrBefore(readRows("JOB_AUDIT"), "START_TIME", date, "JOB_AUDIT_ID");
    }

    @Override
    public synchronized List getTransactions(List filters, boolean includeArchive) throws ServerException
    {
        // Every filter must match a record; the inner loop stops at the first mismatch, and an
        // empty filter list returns every record. Archived records come after the live ones.
        List recs = readRecords("JOB_AUDIT", "FILE_AUDIT");
        if (includeArchive)
            recs.addAll(readRecords("JOB_AUDIT_ARCHIVE", "FILE_AUDIT_ARCHIVE"));
        List found = new ArrayList();
        for (Iterator i = recs.iterator(); i.hasNext();)
        {
            AuditRecord rec = (AuditRecord) i.next();
            boolean matches = true;
            for (Iterator j = filters.iterator(); j.hasNext() && matches;)
                matches = ((TransactionFilter) j.next()).matches(rec);
            if (matches)
                found.add(rec);
        }
        return found;
    }

    @Override
    public synchronized int getJobAuditCount() throws ServerException
    {
        // A missing table file counts as zero rows.
        return readRows("JOB_AUDIT").size();
    }

    @Override
    public synchronized int getJobAuditArchiveCount() throws ServerException
    {
        return readRows("JOB_AUDIT_ARCHIVE").size();
    }

    @Override
    public synchronized Date getJobAuditDate() throws ServerException
    {
        // Takes the lowest stored START_TIME text, the same column the SQL store reads with
        // queryMin.
        return parseDate(boundValue(readRows("JOB_AUDIT"), "START_TIME", false));
    }

    @Override
    public synchronized Date getJobAuditArchiveDate() throws ServerException
    {
        return parseDate(boundValue(readRows("JOB_AUDIT_ARCHIVE"), "START_TIME", false));
    }

    @Override
    public synchronized Date getNewestJobAuditDate() throws ServerException
    {
        // Same as getJobAuditDate but takes the highest START_TIME text.
        return parseDate(boundValue(readRows("JOB_AUDIT"), "START_TIME", true));
    }

    @Override
    public synchronized void addTransaction(AuditRecord record, Transaction transaction)
            throws ServerException
    {
        // No check is made for an existing row with the same id; the new row is appended to the
        // end.
        List jobs = readRows("JOB_AUDIT");
        List files = readRows("FILE_AUDIT");
        jobs.add(toRow("JOB_AUDIT", new AuditRecordFieldMapper(), record));
        // Configured with the job record before use, and that one instance then serves every file
        // record of the job.
        JobAuditColumns fileColumns = new JobAuditColumns();
        fileColumns.configure(record);
        for (Iterator i = record.getFileRecords().iterator(); i.hasNext();)
            files.add(toRow("FILE_AUDIT", fileColumns, i.next()));
        writeRows("FILE_AUDIT", files);
        writeRows("JOB_AUDIT", jobs);
    }

    @Override
    public synchronized AuditRecord getTransaction(String id) throws ServerException
    {
        // Searches the live tables only and returns the first record whose id matches, or null
        // when none does. Every job record is built with its files before the search.
        for (Iterator i = readRecords("JOB_AUDIT", "FILE_AUDIT").iterator(); i.hasNext();)
        {
            AuditRecord rec = (AuditRecord) i.next();
            if (id.equals(rec.getId()))
                return rec;
        }
        return null;
    }

    @Override
    public synchronized void updateTransaction(AuditRecord record) throws ServerException
    {
        // Every row with a matching JOB_AUDIT_ID is replaced by a row built afresh from the
        // record. With no match, the file is rewritten unchanged and no error is raised.
        List jobs = readRows("JOB_AUDIT");
        for (int i = 0; i < jobs.size(); i++)
        {
            if (record.getId().equals(((Map) jobs.get(i)).get("JOB_AUDIT_ID")))
                jobs.set(i, toRow("JOB_AUDIT", new AuditRecordFieldMapper(), record));
        }
        writeRows("JOB_AUDIT", jobs);
    }

    @Override
    public synchronized void archiveUserActivities(List sequenceNumbers) throws ServerException
    {
        // Same move-then-write pattern as archiveRecords: the archive file is written before the
        // live one.
        List live = readRows("USER_ACTIVITY");
        List archived = readRows("USER_ACTIVITY_ARCHIVE");
        for (Iterator i = sequenceNumbers.iterator(); i.hasNext();)
            moveRows(live, archived, "SEQUENCE_NUMBER", (String) i.next());
        writeRows("USER_ACTIVITY_ARCHIVE", archived);
        writeRows("USER_ACTIVITY", live);
    }

    @Override
    public synchronized List getUserActivitiesBefore(Date date) throws ServerException
    {
        // Returns SEQUENCE_NUMBER values of live activities at or before the date.
        return valuesAtOrBefore(readRows("USER_ACTIVITY"), "TIMESTAMP", date, "SEQUENCE_NUMBER");
    }

    @Override
    public synchronized List getUserActivities(List filters, boolean includeArchive) throws ServerException
    {
        // Filters combine as in getTransactions: all must match, and an empty list keeps every
        // activity.
        List rows = readRows("USER_ACTIVITY");
        if (includeArchive)
            rows.addAll(readRows("USER_ACTIVITY_ARCHIVE"));
        List found = new ArrayList();
        for (Iterator i = rows.iterator(); i.hasNext();)
        {
            UserActivity act = (UserActivity) fromRow(new AuditEventColumns(), new UserActivity(), (Map) i.next());
            boolean matches = true;
            for (Iterator j = filters.iterator(); j.hasNext() && matches;)
                matches = ((ActivityFilter) j.next()).matches(act);
            if (matches)
                found.add(act);
        }
        return found;
    }

    /**
     * Gives the activity the number after the highest one of the live and archived activities.
     */
    @Override
    public synchronized boolean addUserActivity(UserActivity activity) throws ServerException
    {
        // Both tables are scanned so that a number already used by an archived activity is not
        // reused. Example: live highest 7 and archived highest 12 give 13; two empty tables give
        // 1.
        List live = readRows("USER_ACTIVITY");
        String last = boundValue(live, "SEQUENCE_NUMBER", true);
        String lastArchived = boundValue(readRows("USER_ACTIVITY_ARCHIVE"), "SEQUENCE_NUMBER", true);
        activity.setSequenceNumber(Math.max(last == null ? 0 : SqlUtils.parseInt(last),
            lastArchived == null ? 0 : SqlUtils.parseInt(lastArchived)) + 1);
        live.add(toRow("USER_ACTIVITY", new AuditEventColumns(), activity));
        writeRows("USER_ACTIVITY", live);
        // Returns true on every path that completes; failures throw instead.
        return true;
    }

    /**
     * The job records of a table, each with its file records from the given file table.
     */
    private List readRecords(String jobTable, String fileTable) throws ServerException
    {
        // The file table is read once, then scanned in full for each job, so a job with no file
        // rows gets an empty list.
        List recs = new ArrayList();
        List fileRows = readRows(fileTable);
        for (Iterator i = readRows(jobTable).iterator(); i.hasNext();)
        {
            Map row = (Map) i.next();
            AuditRecord rec = (AuditRecord) fromRow(new AuditRecordFieldMapper(), new AuditRecord(), row);
            List files = new ArrayList();
            for (Iterator j = fileRows.iterator(); j.hasNext();)
            {
                Map fileRow = (Map) j.next();
                if (rec.getId().equals(fileRow.get("JOB_AUDIT_ID")))
                    files.add(fromRow(new JobAuditColumns(), new FileRecord(), fileRow));
            }
            rec.setFileRecords(files);
            recs.add(rec);
        }
        return recs;
    }

    private Map toRow(String table, FieldAccessor accessor, Object bean)
    {
        // Columns follow the table definition's order. Columns whose accessor value is null are
        // left out, so no element is written for them and fromRow never sets them.
        Map row = new LinkedHashMap();
        for (Iterator i = ((TableDef) tables.get(table)).getColumns().iterator(); i.hasNext();)
        {
            String column = ((ColumnDef) i.next()).getName();
            String value = accessor.getValue(bean, column);
            if (value != null)
                row.put(column, value);
        }
        return row;
    }

    /**
     * Only the columns present in the row are set on the bean; the mapper's SQLException is
     * wrapped as a ServerException.
     */
    private Object fromRow(FieldAccessor accessor, Object bean, Map row) throws ServerException
    {
        try
        {
            for (Iterator i = row.entrySet().iterator(); i.hasNext();)
            {
                Map.Entry e = (Map.Entry) i.next();
                accessor.setValue(bean, (String) e.getKey(), (String) e.getValue());
            }
            return bean;
        }
        catch (SQLException e)
        {
            throw new ServerException("Error reading XML audit DB: " + e.getMessage(), e);
        }
    }

    /**
     * Moves the rows whose column holds the value from one list to the other.
     */
    private static void moveRows(List from, List to, String column, String value)
    {
        // Removal goes through the iterator so the scan can continue. Every matching row is moved
        // and appended to the end of the target list in its original order.
        for (Iterator i = from.iterator(); i.hasNext();)
        {
            Map row = (Map) i.next();
            if (value.equals(row.get(column)))
            {
                to.add(row);
                i.remove();
            }
        }
    }

    /**
     * The key values of the rows whose date column is at or before the date, compared as the
     * stored text, as the SQL store does.
     */
    private static List valuesAtOrBefore(List rows, String dateColumn, Date date, String keyColumn)
    {
        // The date is turned into the same text form used when storing, and rows lacking the date
        // column are skipped. Example: a cutoff equal to a row's stored text includes that row.
        String cutoff = SqlUtils.dateToString(date);
        List keys = new ArrayList();
        for (Iterator i = rows.iterator(); i.hasNext();)
        {
            Map row = (Map) i.next();
            String value = (String) row.get(dateColumn);
            if (value != null && value.compareTo(cutoff) <= 0)
                keys.add(row.get(keyColumn));
        }
        return keys;
    }

    /**
     * The lowest (or highest) stored text of the column, or null when no row has it.
     */
    private static String boundValue(List rows, String column, boolean highest)
    {
        // Rows without the column are skipped; the first value found seeds the bound, and each
        // later value replaces it only if it sorts strictly beyond it.
        String bound = null;
        for (Iterator i = rows.iterator(); i.hasNext();)
        {
            String value = (String) ((Map) i.next()).get(column);
            if (value != null && (bound == null || (highest ? value.compareTo(bound) > 0 : value.compareTo(bound) < 0)))
                bound = value;
        }
        return bound;
    }

    private static Date parseDate(String value) throws ServerException
    {
        try
        {
            // Converts the parser's SQLException to the ServerException the public methods
            // declare.
            return SqlUtils.parseDate(value);
        }
        catch (SQLException e)
        {
            throw new ServerException("Error reading XML audit DB: " + e.getMessage(), e);
        }
    }

    /**
     * The rows of a table's file, each a map of column name to value; none when the file does not
     * exist yet.
     */
    private List readRows(String table) throws ServerException
    {
        // A missing file yields an empty list, so a table exists only after its first write.
        List rows = new ArrayList();
        File file = new File(xmlDir, table + ".xml");
        if (!file.exists())
            return rows;
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            // Each child element of a row becomes one cell, named after its tag. Text nodes, such
            // as the whitespace the indented output adds, are skipped by the node-type check.
            NodeList rowNodes = doc.getDocumentElement().getElementsByTagName("row");
            for (int i = 0; i < rowNodes.getLength(); i++)
            {
                Map row = new LinkedHashMap();
                NodeList cells = rowNodes.item(i).getChildNodes();
                for (int j = 0; j < cells.getLength(); j++)
                {
                    Node cell = cells.item(j);
                    if (cell.getNodeType() == Node.ELEMENT_NODE)
                        row.put(cell.getNodeName(), cell.getTextContent());
                }
                rows.add(row);
            }
            return rows;
        }
        catch (Exception e)
        {
            Logger.error("Error reading " + file.getAbsolutePath(), e);
            throw new ServerException("Error reading XML audit DB file " + file.getName(), e);
        }
    }

    private void writeRows(String table, List rows) throws ServerException
    {
        File file = new File(xmlDir, table + ".xml");
        // The new content goes to this sibling file first, so a failed write leaves the existing
        // table file unchanged.
        File temp = new File(xmlDir, table + ".xml.tmp");
        try
        {
            // Column names become element names and values become text content. An empty row list
            // still writes a root table element with no rows.
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement("table");
            root.setAttribute("name", table);
            doc.appendChild(root);
            for (Iterator i = rows.iterator(); i.hasNext();)
            {
                Element rowElement = doc.createElement("row");
                for (Iterator j = ((Map) i.next()).entrySet().iterator(); j.hasNext();)
                {
                    Map.Entry e = (Map.Entry) j.next();
                    Element cell = doc.createElement((String) e.getKey());
                    cell.setTextContent((String) e.getValue());
                    rowElement.appendChild(cell);
                }
                root.appendChild(rowElement);
            }
            Transformer out = TransformerFactory.newInstance().newTransformer();
            out.setOutputProperty(OutputKeys.INDENT, "yes");
            // The stream is closed by the try-with-resources before the move, so the moved file is
            // complete.
            try (OutputStream os = new FileOutputStream(temp))
            {
                out.transform(new DOMSource(doc), new StreamResult(os));
            }
            // Replaces the file only once the new one is complete.
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        catch (Exception e)
        {
            // Any failure, from building the DOM through the move, is logged with the full path
            // and rethrown with only the file name.
            Logger.error("Error writing " + file.getAbsolutePath(), e);
            throw new ServerException("Error writing XML audit DB file " + file.getName(), e);
        }
    }
}
