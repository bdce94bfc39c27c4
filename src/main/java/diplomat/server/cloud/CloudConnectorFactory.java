package diplomat.server.cloud;

import cloudstore.ObjectStore;

import diplomat.common.CloudSpec;
import diplomat.common.DatabaseSpec;
import diplomat.server.ServerPaths;
import diplomat.server.job.Transaction;

import java.io.File;

/**
 * Creates the connectors of cloud agents
 */
public class CloudConnectorFactory
{
	private static int debugLevel = 0;

	/**
	 * The storage is the folder that the spec's target names: its location, or when that is
	 * empty a folder of its name in the data directory's "cloud" folder.
	 */
	public static CloudConnector create(Transaction job, CloudSpec spec)
	{
		DatabaseSpec target = (DatabaseSpec) spec.getTarget();
		File folder;
		if (target.getLocation() != null && target.getLocation().length() > 0)
		{
			folder = new File(target.getLocation());
		}
		else
		{
			folder = new File(new File(ServerPaths.getDataDirectory(), "cloud"), target.getName());
		}
		return new CloudConnector(job, new ObjectStore(folder), debugLevel);
	}

	/**
	 * Above zero, connectors log each call
	 */
	public static void setDebugLevel(int level)
	{
		debugLevel = level;
	}
}
