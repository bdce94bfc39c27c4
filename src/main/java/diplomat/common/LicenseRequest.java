package diplomat.common;

import lombok.Getter;

/**
 * A request about the server licence: view, enable or disable, validate, install.
 */
public class LicenseRequest extends Request {
    private final boolean enabled;
    /** Contents of a licence file to install. */
    @Getter
    private final byte[] licenseData;

    public LicenseRequest(int type, boolean enabled, byte[] licenseData) {
        super(type);
        this.enabled = enabled;
        this.licenseData = licenseData;
    }

    public boolean getEnabled() {
        return enabled;
    }
}
