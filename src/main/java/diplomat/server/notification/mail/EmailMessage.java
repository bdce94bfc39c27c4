/*
 * Holds the parts of a notification e-mail that EmailSender turns into a MIME message. Subclasses
 * give it text through setContent or by overriding getContent, and the date defaults to the moment
 * the object was created.
 */
package diplomat.server.notification.mail;

import diplomat.model.JobCompletionStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A notification e-mail: its recipients, subject, the job outcome it reports and its text.
 */
public class EmailMessage {

	private List to = new ArrayList();

	private List cc = new ArrayList();

	private String subject = "";

	private JobCompletionStatus outcome = null;

	private Date date = new Date();

	private String content = "";

	/**
	 * Blank and repeated addresses are left out.
	 */
	public void addTo(String address) {
		add(to, address);
	}

	public void addCc(String address) {
		add(cc, address);
	}

	/**
	 * The list itself, not a copy.
	 */
	public List getTo() {
		return to;
	}

	public List getCc() {
		return cc;
	}

	public void setSubject(String subject) {
		this.subject = (subject == null) ? "" : subject;
	}

	public String getSubject() {
		return subject;
	}

	public void setOutcome(JobCompletionStatus outcome) {
		this.outcome = outcome;
	}

	public JobCompletionStatus getOutcome() {
		return outcome;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Date getDate() {
		return date;
	}

	protected void setContent(String content) {
		this.content = (content == null) ? "" : content;
	}

	/**
	 * The body text.
	 */
	public String getContent() {
		return content;
	}

	private static void add(List list, String address) {
		if (address != null && address.trim().length() > 0 && !list.contains(address.trim())) {
			list.add(address.trim());
		}
	}
}
