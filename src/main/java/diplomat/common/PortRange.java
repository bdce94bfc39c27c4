package diplomat.common;

import lombok.Getter;

/** The global data-port range and active address for active-mode FTP connections. */
public class PortRange implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** True when any port may be used, so the start and end ports are ignored. */
    @Getter
    private boolean anyPort = true;
    @Getter
    private int startPort;
    @Getter
    private int endPort;
    /** True when the active address is found automatically, so the address is ignored. */
    @Getter
    private boolean autoActiveAddress = true;
    @Getter
    private String activeAddress = "";
}
