package diplomat.common;

public class ConfigurationSettingsRequest implements java.io.Serializable {
}
