package diplomat.model;

import lombok.Getter;
import lombok.Setter;

/** A third party's request to run a transaction now, naming the files it is to report. */
public class FileSpec implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    @Getter
    @Setter
    private String transactionId;
    @Getter
    @Setter
    private char[] password;
    /** Set once the password was checked against the transaction's. */
    @Setter
    private boolean authenticated;
    @Getter
    @Setter
    private String fileName = "";
    @Getter
    @Setter
    private int fileCount;
    /** The names of the files, separated by ";". */
    @Getter
    @Setter
    private String fileList = "";
    /** Minutes to wait for the files. */
    @Getter
    @Setter
    private int waitTime;
}
