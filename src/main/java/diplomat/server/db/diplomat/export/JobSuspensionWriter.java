package diplomat.server.db.diplomat.export;

import diplomat.common.ServerException;

import java.io.File;

/**
 * The Diplomat JobSuspensionWriter class is used to read and write the job suspension record
 * to an XML file.
 *
 */
public class JobSuspensionWriter extends SerializedRecordStore {
    /**
     * Default constructor.
     *
     */
    public JobSuspensionWriter() {
        super("Job suspension", "jobSuspension", null, "jobSuspensionData");
    }

    /**
     * Constructor.
     *
     * @param  configDir  the directory of the store file
     * @exception  ServerException
     */
    public JobSuspensionWriter(File configDir) throws ServerException {
        super(configDir, "jobSuspension.xml", "Job suspension", "jobSuspension", null, "jobSuspensionData");
    }
}
