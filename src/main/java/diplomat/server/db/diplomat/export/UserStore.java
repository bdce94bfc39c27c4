package diplomat.server.db.diplomat.export;

import diplomat.common.ServerException;

import java.io.File;

/**
 * The Diplomat UserStore class is used to read and write a user list
 * to an XML file.
 *
 */
public class UserStore extends SerializedRecordStore {
    /**
     * Default constructor.
     *
     */
    public UserStore() {
        super("Users", "users", "user", "userData");
    }

    /**
     * Constructor.
     *
     * @param  configDir  the directory of the store file
     * @exception  ServerException
     */
    public UserStore(File configDir) throws ServerException {
        super(configDir, "users.xml", "Users", "users", "user", "userData");
    }
}
