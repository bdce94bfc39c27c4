package diplomat.common;

import diplomat.model.ConnectionType;

/** An endpoint as transfer agents see it; its kind picks the agent. */
public interface ConnectionSpec extends AgentOptions {
    /** The kind of connection (cloud, e-mail, file system, FTP, HTTP). */
    ConnectionType getKind();
}
