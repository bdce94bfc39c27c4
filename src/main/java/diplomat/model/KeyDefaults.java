package diplomat.model;

import lombok.Getter;

/** The OpenPGP key ids that a new transaction starts with. */
public class KeyDefaults implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** Key id meaning that no key was chosen. */
    private static final String NO_KEY = "No Key Selected";

    /** The key that outbound transactions sign with. */
    @Getter
    private String outboundKey = NO_KEY;
    /** The key that inbound transactions decrypt with. */
    @Getter
    private String inboundKey = NO_KEY;
    /** An extra encryption key added to new outbound transactions. */
    @Getter
    private String additionalKey = NO_KEY;
}
