package diplomat.common;

import lombok.Getter;
import lombok.Setter;

/** A command run before or after a transaction's transfer. */
public class TransactionCommand implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** "PRE" or "POST". */
    @Getter
    private String type;
    @Getter
    @Setter
    private String commandText = "";
    /** True when the command runs (and the job goes on) even when the transfer failed. */
    @Getter
    @Setter
    private boolean continueOnFailure;
    /** Seconds. */
    @Getter
    @Setter
    private int commandTimeout;

    public TransactionCommand(String type) {
        this.type = type;
    }

    public TransactionCommand(TransactionCommand other) {
        this.type = other.type;
        this.commandText = other.commandText;
        this.continueOnFailure = other.continueOnFailure;
        this.commandTimeout = other.commandTimeout;
    }

    /** The command line. */
    public String getCommand() {
        return commandText;
    }

    /** True when the command also runs after a failed transfer. */
    public boolean isRunOnFailure() {
        return continueOnFailure;
    }
}
