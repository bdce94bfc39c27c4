package diplomat.server.db.jobHistory.derby;

import diplomat.common.EntryState;
import diplomat.model.FileCompletionStatus;
import diplomat.common.FileHistoryRecord;
import diplomat.server.db.sql.FieldAccessor;
import diplomat.server.db.sql.SqlUtils;

import java.sql.SQLException;

/**
 * Accessor implementation for FileHistoryRecord fields
 */
public class FileHistoryRecordAccessor implements FieldAccessor {

	/**
	 * method to get the value of a field corresponding to the field in a FileHistoryRecord
	 * @param fileHistoryRecord - FileHistoryRecord object who's field we need the value of
	 * @param fieldName - name of the field
	 * @return String containing the value of the field
	 */
	public String getValue(FileHistoryRecord fileHistoryRecord, String fieldName) {
		// Field names match case-insensitively. An unknown name yields null, and a null fieldName
		// throws NullPointerException.
		String value = null;
		if (fieldName.equalsIgnoreCase("SEQUENCE")) {
			value = fileHistoryRecord.getSequence();
		} else if (fieldName.equalsIgnoreCase("SOURCE_FILENAME")) {
			value = fileHistoryRecord.getSourceFilename();
		} else if (fieldName.equalsIgnoreCase("DESTINATION_FILENAME")) {
			value = fileHistoryRecord.getDestinationFilename();
		} else if (fieldName.equalsIgnoreCase("START_TIME")) {
			// Unset dates and statuses give null rather than a formatted string.
			if (fileHistoryRecord.getStartTime() != null) {
				value = SqlUtils.dateToString(fileHistoryRecord.getStartTime());
			}
		} else if (fieldName.equalsIgnoreCase("END_TIME")) {
			if (fileHistoryRecord.getEndTime() != null) {
				value = SqlUtils.dateToString(fileHistoryRecord.getEndTime());
			}
		} else if (fieldName.equalsIgnoreCase("FILE_STATUS")) {
			if (fileHistoryRecord.getFileStatus() != null) {
				value = fileHistoryRecord.getFileStatus().toString();
			}
		} else if (fieldName.equalsIgnoreCase("FILE_COMPLETION_STATUS")) {
			if (fileHistoryRecord.getFileCompletionStatus() != null) {
				value = fileHistoryRecord.getFileCompletionStatus().toString();
			}
		} else if (fieldName.equalsIgnoreCase("SOURCE_FILE_SIZE")) {
			// The size is a long, so sizes beyond the int range keep their value, e.g. 5000000000
			// stays "5000000000".
			value = Long.toString(fileHistoryRecord.getSourceFileSize());
		} else if (fieldName.equalsIgnoreCase("NUM_RETRIES")) {
			value = Integer.toString(fileHistoryRecord.getNumRetries());
		}
		return value;
	}

	/**
	 * method to set the value of a field in a FileHistoryRecord object
	 * @param fileHistoryRecord - FileHistoryRecord object we need to set the value of
	 * @param fieldName - name of the field in the FileHistoryRecord
	 * @param value - String value for the field we need to set
	 * @throws SQLException - thrown if value is a String in SQL represnting timestamp in incorrect format.
	 */
	public void setValue(FileHistoryRecord fileHistoryRecord, String fieldName, String value) throws SQLException {
		// A null value leaves the field unchanged, and unknown field names are ignored without
		// error.
		if (value != null) {
			if (fieldName.equalsIgnoreCase("SEQUENCE")) {
				fileHistoryRecord.setSequence(value);
			} else if (fieldName.equalsIgnoreCase("SOURCE_FILENAME")) {
				fileHistoryRecord.setSourceFilename(value);
			} else if (fieldName.equalsIgnoreCase("DESTINATION_FILENAME")) {
				fileHistoryRecord.setDestinationFilename(value);
			} else if (fieldName.equalsIgnoreCase("START_TIME")) {
				fileHistoryRecord.setStartTime(SqlUtils.parseDate(value));
			} else if (fieldName.equalsIgnoreCase("END_TIME")) {
				fileHistoryRecord.setEndTime(SqlUtils.parseDate(value));
			} else if (fieldName.equalsIgnoreCase("FILE_STATUS")) {
				fileHistoryRecord.setFileStatus(EntryState.fromString(value));
			} else if (fieldName.equalsIgnoreCase("FILE_COMPLETION_STATUS")) {
				fileHistoryRecord.setFileCompletionStatus(FileCompletionStatus.fromString(value));
			} else if (fieldName.equalsIgnoreCase("SOURCE_FILE_SIZE")) {
				// Non-numeric text throws NumberFormatException, an unchecked exception outside
				// the declared SQLException.
				fileHistoryRecord.setSourceFileSize(Long.parseLong(value));
			} else if (fieldName.equalsIgnoreCase("NUM_RETRIES")) {
				fileHistoryRecord.setNumRetries(Integer.parseInt(value));
			}
		}
	}

	/**
	 * Casts target, so an object that is not a FileHistoryRecord throws ClassCastException.
	 */
	@Override
	public void setValue(Object target, String fieldName, String value) throws SQLException {
		setValue((FileHistoryRecord)target, fieldName, value);		
	}

	@Override
	public String getValue(Object target, String fieldName) {
		return getValue((FileHistoryRecord)target, fieldName);
	}
}
