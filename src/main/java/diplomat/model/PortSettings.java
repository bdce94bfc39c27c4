package diplomat.model;

import lombok.Getter;

/** The port address and data-port range that active-mode FTP connections use. */
public class PortSettings implements java.io.Serializable {
    private static final long serialVersionUID = 1L;

    /** True when the library's own port address is used. */
    @Getter
    private boolean defaultPortAddress = true;
    @Getter
    private String portAddress = "";
    /** True when the library's own data-port range is used. */
    @Getter
    private boolean defaultDataPortRange = true;
    @Getter
    private int dataPortMin;
    @Getter
    private int dataPortMax;
}
