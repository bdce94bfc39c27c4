package diplomat.server.mail;

/**
 * One file of a mail transfer
 */
public interface PathEntry {

	/**
	 * The local file's path
	 */
	String getPath();
}
