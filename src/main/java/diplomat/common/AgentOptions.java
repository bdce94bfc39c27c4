package diplomat.common;

import diplomat.model.ConnectionConfig;

/** What a transfer agent needs to reach an endpoint. */
public interface AgentOptions {
    /** The endpoint's settings (for FTP the server account). */
    ConnectionConfig getSite();
}
