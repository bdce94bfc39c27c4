/*
 * Carries one server setting between client and server: the constructor fixes the request type and
 * the setting concerned, and the class-level setters fill whichever value fields that setting
 * uses.
 */
package diplomat.common;

import lombok.Getter;
import lombok.Setter;

/**
 * A request to read (type 0) or write (type 1) one server setting, chosen by the setting type.
 */
@Setter
public class ConfigurationSettingsRequest extends Request {
    @Getter
    private final int settingType;
    /** Logging on or off. */
    private boolean value;
    /** The log folder. */
    @Getter
    private String name;
    private boolean flag;
    @Getter
    private int percentPrune;
    @Getter
    private int daysPrune;
    @Getter
    private int sshPort;
    @Getter
    private int externalHttpsPort;
    @Getter
    private int internalHttpsPort;
    @Getter
    private int ftpPort;
    @Getter
    private int httpPort;
    @Getter
    private String administratorUser;
    @Getter
    private String administratorEmail;
    private boolean administratorUserRequired;
    private boolean administratorPasswordRequired;

    public ConfigurationSettingsRequest(int type, int settingType) {
        super(type);
        this.settingType = settingType;
    }

    /**
     * Written by hand so the name is getValue, because Lombok would name a boolean getter isValue.
     * The same goes for the boolean getters below.
     */
    public boolean getValue() {
        return value;
    }

    public boolean getFlag() {
        return flag;
    }

    public boolean getAdministratorUserRequired() {
        return administratorUserRequired;
    }

    public boolean getAdministratorPasswordRequired() {
        return administratorPasswordRequired;
    }
}
