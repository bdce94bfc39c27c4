package diplomat.server.db.jobHistory.derby;

import diplomat.model.JobCompletionStatus;
import diplomat.common.JobHistoryRecord;
import diplomat.common.JobStatus;
import diplomat.server.db.sql.FieldAccessor;
import diplomat.server.db.sql.SqlUtils;

import java.sql.SQLException;

/**
 * Accessor implementation for JobHistoryRecord fields
 */
public class JobHistoryRecordAccessor implements FieldAccessor {

	/**
	 * method to get the value of a field corresponding to the field in a JobHistoryRecord
	 * @param jobHistoryRecord - JobHistoryRecord object who's field we want the value for
	 * @param fieldName - name of the field we need the value of
	 * @return String containing the value of the field. If the field doe not match the JobHistoryRecord, return null
	 */
	public String getValue(JobHistoryRecord jobHistoryRecord, String fieldName) {
		// Field names match case-insensitively. An unrecognised name yields null, and a null
		// fieldName throws NullPointerException.
		String value = null;
		if (fieldName.equalsIgnoreCase("SEQUENCE")) {
			value = jobHistoryRecord.getSequence();
		} else if (fieldName.equalsIgnoreCase("UPDATE_TIME")) {
			value = SqlUtils.dateToString(jobHistoryRecord.getUpdateTime());
		} else if (fieldName.equalsIgnoreCase("TRANSACTION_ID")) {
			value = jobHistoryRecord.getTransactionId();
		} else if (fieldName.equalsIgnoreCase("START_TIME")) {
			// Optional dates and statuses give null instead of a formatted string when unset.
			if (jobHistoryRecord.getStartTime() != null) {
				value = SqlUtils.dateToString(jobHistoryRecord.getStartTime());
			}
		} else if (fieldName.equalsIgnoreCase("END_TIME")) {
			if (jobHistoryRecord.getEndTime() != null) {
				value = SqlUtils.dateToString(jobHistoryRecord.getEndTime());
			}
		} else if (fieldName.equalsIgnoreCase("JOB_STATUS")) {
			if (jobHistoryRecord.getJobStatus() != null) {
				value = jobHistoryRecord.getJobStatus().toString();
			}
		} else if (fieldName.equalsIgnoreCase("JOB_COMPLETION_STATUS")) {
			if (jobHistoryRecord.getJobCompletionStatus() != null) {
				value = jobHistoryRecord.getJobCompletionStatus().toString();
			}
		} else if (fieldName.equalsIgnoreCase("FILES_FOUND")) {
			// Counters are primitive ints, so they always give text and never null. For example, 0
			// becomes "0".
			value = Integer.toString(jobHistoryRecord.getFilesFound());
		} else if (fieldName.equalsIgnoreCase("FILES_SUCCESSFUL")) {
			value = Integer.toString(jobHistoryRecord.getFilesSuccessful());
		} else if (fieldName.equalsIgnoreCase("FILES_FAILED")) {
			value = Integer.toString(jobHistoryRecord.getFilesFailed());
		} else if (fieldName.equalsIgnoreCase("NUM_ATTEMPTS")) {
			value = Integer.toString(jobHistoryRecord.getNumAttempts());
		} else if (fieldName.equalsIgnoreCase("NEXT_ATTEMPT")) {
			if (jobHistoryRecord.getNextAttempt() != null) {
				value = SqlUtils.dateToString(jobHistoryRecord.getNextAttempt());
			}
		} else if (fieldName.equalsIgnoreCase("COMPLETION")) {
			// Double.toString may use exponent form, e.g. 0.0001 becomes "1.0E-4".
			// Double.parseDouble in setValue reads that form back.
			value = Double.toString(jobHistoryRecord.getCompletion());
		} else if (fieldName.equalsIgnoreCase("NEXT_SCHEDULED")) {
			if (jobHistoryRecord.getNextScheduled() != null) {
				value = SqlUtils.dateToString(jobHistoryRecord.getNextScheduled());
			}
		}
		return value;
	}

	/**
	 * method to set the value of a field in a JobHistoryRecord object
	 * @param jobHistoryRecord - JobHistoryRecord object we need to set the value of a field in
	 * @param fieldName - name of the field in the JobHistoryRecord
	 * @param value - String Value of the field we need to set
	 * @throws SQLException - thrown of value is a String in SQL represnting timestamp in incorrect format.
	 */
	public void setValue(JobHistoryRecord jobHistoryRecord, String fieldName, String value) throws SQLException {
		// A null value leaves the field as it was, and an unrecognised field name is ignored
		// without error.
		if (value != null) {
			if (fieldName.equalsIgnoreCase("SEQUENCE")) {
				jobHistoryRecord.setSequence(value);
			} else if (fieldName.equalsIgnoreCase("UPDATE_TIME")) {
				jobHistoryRecord.setUpdateTime(SqlUtils.parseDate(value));
			} else if (fieldName.equalsIgnoreCase("TRANSACTION_ID")) {
				jobHistoryRecord.setTransactionId(value);
			} else if (fieldName.equalsIgnoreCase("START_TIME")) {
				jobHistoryRecord.setStartTime(SqlUtils.parseDate(value));
			} else if (fieldName.equalsIgnoreCase("END_TIME")) {
				jobHistoryRecord.setEndTime(SqlUtils.parseDate(value));
			} else if (fieldName.equalsIgnoreCase("JOB_STATUS")) {
				jobHistoryRecord.setJobStatus(JobStatus.fromString(value));
			} else if (fieldName.equalsIgnoreCase("JOB_COMPLETION_STATUS")) {
				jobHistoryRecord.setJobCompletionStatus(JobCompletionStatus.fromString(value));
			} else if (fieldName.equalsIgnoreCase("FILES_FOUND")) {
				// Non-numeric text such as "" or "1.5" throws NumberFormatException, which is
				// unchecked and not wrapped in SQLException.
				jobHistoryRecord.setFilesFound(Integer.parseInt(value));
			} else if (fieldName.equalsIgnoreCase("FILES_SUCCESSFUL")) {
				jobHistoryRecord.setFilesSuccessful(Integer.parseInt(value));
			} else if (fieldName.equalsIgnoreCase("FILES_FAILED")) {
				jobHistoryRecord.setFilesFailed(Integer.parseInt(value));
			} else if (fieldName.equalsIgnoreCase("NUM_ATTEMPTS")) {
				jobHistoryRecord.setNumAttempts(Integer.parseInt(value));
			} else if (fieldName.equalsIgnoreCase("NEXT_ATTEMPT")) {
				jobHistoryRecord.setNextAttempt(SqlUtils.parseDate(value));
			} else if (fieldName.equalsIgnoreCase("COMPLETION")) {
				jobHistoryRecord.setCompletion(Double.parseDouble(value));
			} else if (fieldName.equalsIgnoreCase("NEXT_SCHEDULED")) {
				jobHistoryRecord.setNextScheduled(SqlUtils.parseDate(value));
			}
		}
	}

	/**
	 * Casts target, so any object that is not a JobHistoryRecord throws ClassCastException.
	 */
	@Override
	public void setValue(Object target, String fieldName, String value) throws SQLException {
		setValue((JobHistoryRecord)target, fieldName, value);
	}

	@Override
	public String getValue(Object target, String fieldName) {
		return getValue((JobHistoryRecord)target, fieldName);
	}
}
