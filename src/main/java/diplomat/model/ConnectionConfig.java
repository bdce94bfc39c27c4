package diplomat.model;

/** The settings of one endpoint (a server account, a folder, a web location). */
public interface ConnectionConfig {
    /** The folder or path on the endpoint that files are read from or written to. */
    String getDirectory();
}
