/*
 * Builds the e-mail about an audit record that could not be written: the constructor fixes the
 * subject and takes the outcome from the record's status, and the body is rebuilt from the record
 * and the error on each getContent call.
 */
package diplomat.server.notification.mail;

import diplomat.common.AuditRecord;
import diplomat.common.ServerException;

/**
 * Tells administrators that a run's audit trail record could not be written.
 */
public class AuditFailureNotice extends EmailMessage {

	private AuditRecord record;

	private ServerException error;

	public AuditFailureNotice(AuditRecord record, ServerException error) {
		this.record = record;
		this.error = error;
		setSubject("Audit Trail Failure");
		setOutcome(record.getStatus());
	}

	/**
	 * Which record failed and why.
	 */
	public String getDetails() {
		StringBuffer text = new StringBuffer();
		text.append("The audit trail record of transaction ").append(record.getTransactionId());
		// The job part and the error text are each left out when absent.
		if (record.getJobAuditId() != null) {
			text.append(" (job ").append(record.getJobAuditId()).append(")");
		}
		text.append(" could not be written");
		if (error != null && error.getMessage() != null) {
			text.append(": ").append(error.getMessage());
		}
		return text.toString();
	}

	@Override
	public String getContent() {
		return getDetails();
	}
}
