package diplomat.server.mail;

import diplomat.server.job.Transaction;

import java.util.List;

/**
 * One mail transfer: the files to send, where to, and on whose behalf
 */
public interface TransferRequest {

	void cancel();

	String getDisplayName();

	ServerContext getConfig();

	/**
	 * The files, as PathEntry objects
	 */
	List getEntries();

	TransferOwner getAgent();

	Transaction getJob();

	/**
	 * Bytes to send, for progress
	 */
	long getTotalSize();

	/**
	 * The addresses to send to
	 */
	List getPaths();

	String getDestination();

	String getDefaultDestination();
}
