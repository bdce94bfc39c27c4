package diplomat.common;

import diplomat.model.ConnectionConfig;

/** A partner's endpoint: how files reach it, with its settings seen through several views. */
public interface Transport extends ConnectionSpec {

    /** The endpoint's settings. */
    default ConnectionConfig getSettings() {
        return getSite();
    }

    /** The endpoint's settings, as the connection configuration. */
    default ConnectionConfig getConfig() {
        return getSite();
    }

    /** The file-server settings, or null when the endpoint is not a file server or folder. */
    default FileSpecBase getSpec() {
        ConnectionConfig settings = getSite();
        return settings instanceof FileSpecBase ? (FileSpecBase) settings : null;
    }

    /** The server account, or null when the endpoint logs in to none. */
    default TransferAccount getAccount() {
        ConnectionConfig settings = getSite();
        return settings instanceof TransferAccount ? (TransferAccount) settings : null;
    }

    /** The settings that name the authentication key, or null when there are none. */
    default KeySource getKey() {
        ConnectionConfig settings = getSite();
        return settings instanceof KeySource ? (KeySource) settings : null;
    }
}
