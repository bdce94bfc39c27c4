/*
 * Converts between a UserActivity and the string column values of an audit event row, one column
 * name at a time, with names matched regardless of case. getValue formats each field for writing:
 * the sequence number is padded to nine digits, the timestamp is wrapped in a java.sql.Date and
 * formatted, and empty object ids and comments become null. setValue parses a non-null string back
 * into the matching field. The Object overloads cast and delegate, so a generic FieldAccessor
 * caller reaches these typed versions.
 */
package diplomat.server.db.audit.sql;

import diplomat.common.ActionType;
import diplomat.model.ObjectType;
import diplomat.common.UserActivity;
import diplomat.server.db.sql.FieldAccessor;
import diplomat.server.db.sql.SqlUtils;

import java.sql.Date;
import java.sql.SQLException;

/**
 * Maps the user activity audit columns to and from activity records.
 */
public class AuditEventColumns implements FieldAccessor {
	
	public AuditEventColumns() {
	}
	
	public String getValue(UserActivity activity, String name) {
		String result = null;
		
		// A name that matches no branch returns null. OBJECT_TYPE and ACTION call toString on
		// their field, so a null type or action throws here.
		if (name.equalsIgnoreCase("SEQUENCE_NUMBER")) result = SqlUtils.formatIntPadded(activity.getSequenceNumber(), 9); else
		if (name.equalsIgnoreCase("TIMESTAMP")) result = SqlUtils.dateToString(new Date(activity.getTimestamp())); else
		if (name.equalsIgnoreCase("USER_ID")) result =activity.getUserId(); else
		if (name.equalsIgnoreCase("USER_IP_ADDRESS")) result = activity.getUserIpAddress(); 	else
		if (name.equalsIgnoreCase("OBJECT_TYPE")) result = activity.getObjectType().toString();	else
		if (name.equalsIgnoreCase("OBJECT_ID")) {
			String value = activity.getObjectId();
			// An empty id is written as null, so the column holds no value rather than a blank
			// string.
			result = value == null || value.length() == 0 ? null : value;	
		} else
		if (name.equalsIgnoreCase("ACTION")) result = activity.getAction().toString(); 	else
		if (name.equalsIgnoreCase("COMMENT")) {
			String value = activity.getComment();
			result = value == null || value.length() == 0 ? null : value; 
		}
		return result;
	}

	public void setValue(UserActivity activity, String name, String value) throws SQLException {
		// A null column value leaves the activity's existing field as it was, and unknown names
		// change nothing.
		if (value != null) {
			if (name.equalsIgnoreCase("SEQUENCE_NUMBER")) activity.setSequenceNumber(SqlUtils.parseInt(value)); else
			if (name.equalsIgnoreCase("TIMESTAMP")) activity.setTimestamp(SqlUtils.parseDate(value).getTime()); else
			if (name.equalsIgnoreCase("USER_ID")) activity.setUserId(value); else
			if (name.equalsIgnoreCase("USER_IP_ADDRESS")) activity.setUserIpAddress(value); else
			if (name.equalsIgnoreCase("OBJECT_TYPE")) activity.setObjectType(ObjectType.fromString(value)); else	
			if (name.equalsIgnoreCase("OBJECT_ID")) activity.setObjectId(value == null ? "" : value); else
			if (name.equalsIgnoreCase("ACTION")) activity.setAction(ActionType.fromString(value)); else
			if (name.equalsIgnoreCase("COMMENT")) activity.setComment(value == null ? "" :value);
		}
	}

	@Override
	public void setValue(Object activity, String name, String value)
			throws SQLException {
		// Throws ClassCastException if the record is not a UserActivity.
		setValue((UserActivity)activity, name, value);
	}

	@Override
	public String getValue(Object activity, String name) {
		return getValue((UserActivity)activity, name);
	}
}
