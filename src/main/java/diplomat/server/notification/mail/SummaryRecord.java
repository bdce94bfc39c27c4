/*
 * Gathers what a job run produced (its files, notes, errors, details, status, end time and audit
 * id) and turns it into the body of the e-mail sent about the run. getContent puts the
 * definition's notification text first, then the fixed lines of getSummary, then the lists and log
 * of getText. Every part is rebuilt on each call, so it shows whatever was added up to that
 * moment. The log is held only as a file and is read when the text is built.
 */
package diplomat.server.notification.mail;

import diplomat.common.KeyReference;
import diplomat.server.job.SourceFile;
import diplomat.server.log.TransactionLog;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The summary of one run: the files it found, its outcome, notes and errors, and its log. It is
 * also the e-mail sent to the transaction's recipients.
 */
public class SummaryRecord extends EmailMessage {

	private String transactionName;

	private List sourceFiles = new ArrayList();

	private List notes = new ArrayList();

	private List errors = new ArrayList();

	private List details = new ArrayList();

	private String statusMessage = "";

	private Date endTime = null;

	private String notificationText = "";

	private String auditId = null;

	private File logFile = null;

	public SummaryRecord(KeyReference definition) {
		transactionName = definition.getName();
		// Default subject, such as "Transaction Nightly"; setNotificationSubject may replace it
		// later.
		setSubject("Transaction " + transactionName);
	}

	public void addSourceFile(SourceFile file) {
		sourceFiles.add(file);
	}

	public void addError(String message) {
		errors.add(message);
	}

	public void addNote(String message) {
		notes.add(message);
	}

	public void addDetail(String message) {
		details.add(message);
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = (statusMessage == null) ? "" : statusMessage;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	/**
	 * A blank subject keeps the default one.
	 */
	public void setNotificationSubject(String subject) {
		if (subject != null && subject.trim().length() > 0) {
			setSubject(subject);
		}
	}

	public void setNotificationText(String text) {
		notificationText = (text == null) ? "" : text;
	}

	public void setAuditId(String auditId) {
		this.auditId = auditId;
	}

	/**
	 * The job log's text is added to the summary's text.
	 */
	public void attachLog(TransactionLog log) {
		// A null log, or one whose file no longer exists when getText runs, adds no log section.
		logFile = (log == null) ? null : log.getFile();
	}

	/**
	 * Outcome, status, end time, audit id and the files found, one per line.
	 */
	public String getSummary() {
		StringBuffer text = new StringBuffer();
		text.append("Transaction: ").append(transactionName).append("\n");
		// The outcome comes from setOutcome; when it is unset the line ends with an empty value.
		text.append("Outcome: ").append(getOutcome() == null ? "" : getOutcome().toString()).append("\n");
		if (statusMessage.length() > 0) {
			text.append("Status: ").append(statusMessage).append("\n");
		}
		if (endTime != null) {
			text.append("Ended: ").append(endTime).append("\n");
		}
		if (auditId != null) {
			text.append("Audit id: ").append(auditId).append("\n");
		}
		text.append("Files: ").append(sourceFiles.size()).append("\n");
		for (Iterator it = sourceFiles.iterator(); it.hasNext();) {
			SourceFile file = (SourceFile) it.next();
			text.append("  ").append(file.getName());
			// A negative size is left out: a 2048-byte file prints "  a.csv (2048 bytes)", while a
			// size of -1 prints only "  a.csv".
			if (file.getSize() >= 0) {
				text.append(" (").append(file.getSize()).append(" bytes)");
			}
			text.append("\n");
		}
		return text.toString();
	}

	/**
	 * Notes, errors and details, then the attached log.
	 */
	public String getText() {
		StringBuffer text = new StringBuffer();
		appendList(text, "Notes", notes);
		appendList(text, "Errors", errors);
		appendList(text, "Details", details);
		if (logFile != null && logFile.isFile()) {
			try {
				text.append("Log:\n").append(new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8));
			} catch (IOException e) {
				text.append("Log: ").append(logFile.getPath()).append(" (").append(e.getMessage()).append(")\n");
			}
		}
		return text.toString();
	}

	/**
	 * The definition's message, the summary and the text.
	 */
	@Override
	public String getContent() {
		StringBuffer text = new StringBuffer();
		// Two line breaks separate a non-empty notification text from the summary.
		if (notificationText.length() > 0) {
			text.append(notificationText).append("\n\n");
		}
		text.append(getSummary()).append("\n").append(getText());
		return text.toString();
	}

	private static void appendList(StringBuffer text, String title, List lines) {
		// An empty list adds no heading at all.
		if (!lines.isEmpty()) {
			text.append(title).append(":\n");
			for (Iterator it = lines.iterator(); it.hasNext();) {
				text.append("  ").append(it.next()).append("\n");
			}
		}
	}
}
