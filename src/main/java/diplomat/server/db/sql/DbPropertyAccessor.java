/*
 * Reads and writes a Row's database id and version as strings, chosen by a case-insensitive field
 * name. The FieldAccessor methods cast their object to Row and delegate here. Any other field name
 * reads as null and is ignored on write.
 */
package diplomat.server.db.sql;

import diplomat.common.Row;

public class DbPropertyAccessor implements FieldAccessor {

	public String getProperty(Row object, String field) {
		String value = null;
		if (field.equalsIgnoreCase("dbid")) {
			value = Integer.toString(object.getDbId());
		} else if (field.equalsIgnoreCase("version")) {
			value = new String(object.getVersion());
		}
		return value;
	}
	
	public void setProperty(Row object, String field, String value) {
		// A null value leaves the row unchanged, and a non-numeric dbid makes parseInt throw
		// NumberFormatException.
		if (value == null)
			return;
		if (field.equalsIgnoreCase("dbid")) {
			object.setDbId(Integer.parseInt(value));
		} else if (field.equalsIgnoreCase("version")) {
			object.setVersion(value);
		}
	}

	@Override
	public void setValue(Object object, String field, String value) {
		setProperty((Row) object, field, value);
	}

	@Override
	public String getValue(Object object, String field) {
		return getProperty((Row) object, field);
	}

}
