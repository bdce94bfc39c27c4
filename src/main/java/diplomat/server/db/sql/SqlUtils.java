/*
 * Static helpers that turn Java values into the strings stored in SQL columns and parse them back,
 * plus a lookup of the table names a connection's metadata reports. Dates use one shared formatter
 * with a fixed pattern, so dateToString and parseDate write and read the same form.
 */
package diplomat.server.db.sql;

import diplomat.common.DateFormatter;
import diplomat.common.KeyIdFormatter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SqlUtils {
	public static List listTableNames(Connection c) throws SQLException {
		List result = new ArrayList();
		// Asks only for objects of type TABLE, in any catalog and schema, and closes the result
		// set before returning.
		ResultSet tables = c.getMetaData().getTables(null, null, null, new String[]{"TABLE"});
		while (tables.next()) {
			result.add(tables.getString("TABLE_NAME"));
		}
		tables.close();
		return result;
	}
	public static String booleanToString(boolean b)  {
		return Boolean.toString(b);
	}
	public static String dateToString(Date d)  {
		// All callers share the one formatter, so formatting runs while holding its lock; a null
		// date becomes the empty string, which parseDate turns back into null.
		synchronized (dateFormat) {
			return d == null ? "" : dateFormat.format(d);
		}
	}
	public static String intToString(int i) {
		return Integer.toString(i);
	}
	public static String formatIntPadded(int value, int size) {
		return KeyIdFormatter.formatNumber(value, size, false, true);
	}
	public static String longToString(long l)  {
		return Long.toString(l);
	}

	public static boolean parseBoolean(String b)  {
		// Trims first, so " true " gives true; any other text gives false.
		return Boolean.valueOf(b.trim());
	}
	public static Date parseDate(String d) throws SQLException {
		try {
			// Null or empty text gives null; a ParseException is rethrown as an SQLException
			// carrying its message.
			return d==null || d.equals("") ? null : dateFormat.parse(d.trim());
		} catch (ParseException e) {
			throw new SQLException("Error parsing date: " + e.getMessage());
		}
	}
	public static int parseInt(String b) {
		return Integer.parseInt(b.trim());
	}

	public static long parseLong(String b)  {
		return Long.parseLong(b.trim());
	}

	private static DateFormatter dateFormat = new DateFormatter("yyyyMMddHHmmssSSS");
}
