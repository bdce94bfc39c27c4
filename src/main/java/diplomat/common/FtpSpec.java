package diplomat.common;

import diplomat.model.ConnectionConfig;
import diplomat.model.ConnectionType;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/** A partner endpoint reached by e-mail: the mail account, the addresses and the mode. */
public class FtpSpec implements Transport, java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** The mail server account. */
    private FileSpecBase account = new FileSpecBase();
    /** Where files are sent (destination side). */
    @Getter
    private List<String> recipientAddresses = new ArrayList<>();
    /** Whose mail is taken (source side); "<ANY>" for anyone. */
    @Getter
    @Setter
    private String senderAddress = "";
    @Getter
    @Setter
    private FileFormat transferMode = FileFormat.BINARY;
    @Getter
    @Setter
    private String siteCommand = "";
    /** The names of the files attached, separated by semicolons. */
    @Getter
    @Setter
    private String pathList = "";
    /** The name the mail is sent under. */
    @Getter
    @Setter
    private String displayName = "";
    /** The folder of the mailbox that files are stored in; empty means the job's default. */
    @Getter
    @Setter
    private String destination = "";

    @Override
    public ConnectionType getKind() {
        return ConnectionType.EMAIL;
    }

    @Override
    public ConnectionConfig getSite() {
        return account;
    }
}
