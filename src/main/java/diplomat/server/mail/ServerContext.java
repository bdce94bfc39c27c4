package diplomat.server.mail;

/**
 * The mail settings a transfer runs with
 */
public class ServerContext {

	private String defaultDestination;

	/**
	 * @param defaultDestination	the address used when a transfer names none
	 */
	public ServerContext(String defaultDestination) {
		this.defaultDestination = defaultDestination;
	}

	public String getDefaultDestination() {
		return defaultDestination;
	}
}
