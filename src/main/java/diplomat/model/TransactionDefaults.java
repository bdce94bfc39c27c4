package diplomat.model;

import lombok.Getter;

/** The e-mail notification settings that a new transaction starts with. */
public class TransactionDefaults implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** Who is mailed: the stored name of the mode. */
    @Getter
    private String emailMode = "NONE";
    /** Who is mailed when a job succeeds (addresses separated by ";"). */
    @Getter
    private String successEmail = "";
    /** Who is mailed when a job fails (addresses separated by ";"). */
    @Getter
    private String failureEmail = "";
}
