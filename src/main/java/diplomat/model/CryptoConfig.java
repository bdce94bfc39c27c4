package diplomat.model;

import diplomat.common.KeyReference;
import lombok.Getter;

/** The global setting that keeps an encrypted copy of every job's files, and for whom. */
public class CryptoConfig implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    @Getter
    private boolean disabled = true;
    /** Which copies inbound jobs keep. */
    @Getter
    private EmailRecipients inboundRecipients;
    /** Which copies outbound jobs keep. */
    @Getter
    private EmailRecipients outboundRecipients;
    @Getter
    private String algorithm = "";
    /** The key id that copies of inbound jobs are encrypted with. */
    private String inboundKey = "";
    /** The key id that copies of outbound jobs are encrypted with. */
    private String outboundKey = "";

    /** The key id used for a transaction's copies, chosen by its direction. */
    public String getKey(KeyReference transaction) {
        return transaction.getDirection() == Direction.INBOUND ? inboundKey : outboundKey;
    }
}
