package diplomat.server.notification.mail;

import diplomat.common.KeyReference;

/**
 * Tells administrators that a run found no valid source file list on one of its attempts.
 */
public class FileNotFoundNotice extends EmailMessage {

	public FileNotFoundNotice(KeyReference definition) {
		setSubject("Source files not found for transaction " + definition.getName());
		setContent("A valid source file list was not found for transaction " + definition.getName()
				+ ". The transaction will retry as its schedule allows.");
	}
}
