package diplomat.server.db.diplomat.export;

import diplomat.common.ServerException;

import java.io.File;

/**
 * The Diplomat ConfigSettingsWriter class is used to read and write the configuration settings record
 * to an XML file.
 *
 */
public class ConfigSettingsWriter extends SerializedRecordStore {
    /**
     * Default constructor.
     *
     */
    public ConfigSettingsWriter() {
        super("Configuration settings", "diplomatConfigSettings", null, "configData");
    }

    /**
     * Constructor.
     *
     * @param  configDir  the directory of the store file
     * @exception  ServerException
     */
    public ConfigSettingsWriter(File configDir) throws ServerException {
        super(configDir, "configSettings.xml", "Configuration settings", "diplomatConfigSettings", null, "configData");
    }
}
