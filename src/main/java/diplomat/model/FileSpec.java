package diplomat.model;

import lombok.Getter;
import lombok.Setter;

/** A third party's request to run a transaction now, naming the files it is to report. */
public class FileSpec implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    @Getter
    private String transactionId;
    @Getter
    private char[] password;
    /** Set once the password was checked against the transaction's. */
    @Setter
    private boolean authenticated;
    @Getter
    private String fileName = "";
    @Getter
    private int fileCount;
    /** The names of the files, separated by ";". */
    @Getter
    private String fileList = "";
    /** Minutes to wait for the files. */
    @Getter
    private int waitTime;
}
