/*
 * Describes a single email send for an EmailAgent. It holds one entry that pairs the archive path
 * with its current name, plus the names parsed from the agent spec's path list. It reads the
 * agent's spec and config fields directly. getDestination falls back to the config's default when
 * the spec gives none.
 */
package diplomat.server.agent;

import diplomat.server.mail.PathEntry;
import diplomat.server.mail.ServerContext;
import diplomat.server.mail.TransferOwner;
import diplomat.server.mail.TransferRequest;
import diplomat.server.job.Transaction;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

/**
 *  Send request for the email agent
 */

class TransferTask implements TransferRequest
{
	EmailAgent agent;
	List entries;
	List names;
	Transaction job;
	
	public TransferTask(EmailAgent destAgent, String archivePath, 
			String currName, Transaction transaction)
	{
		agent = destAgent;
		job = transaction;
		entries = new ArrayList();
		entries.add(new NamedPath(archivePath, currName));
		// The path list must be non-null, since splitPaths trims it.
		names = splitPaths(agent.spec.getPathList());
	}

	@Override
	public void cancel()
	{
		// Not implemented for Email
	}

	@Override
	public String getDisplayName()
	{
		return agent.spec.getDisplayName();
	}

	@Override
	public ServerContext getConfig()
	{
		return agent.config;
	}

	@Override
	public List getEntries()
	{
		return entries;
	}

	@Override
	public TransferOwner getAgent()
	{
		return agent;
	}

	@Override
	public Transaction getJob()
	{
		return job;
	}

	@Override
	public long getTotalSize()
	{
		// The total is the display name's length plus each entry's size on disk. A missing file
		// adds 0, because File.length returns 0. For the name "Report" and a 1000-byte archive,
		// the total is 1006.
		long result = getDisplayName().length();
		for (Iterator it = entries.iterator(); it.hasNext();)
		{
			PathEntry entry = (PathEntry)it.next();
			result += new File(entry.getPath()).length();
		}
		return result;
	}

	@Override
	public List getPaths()
	{
		return names;
	}

	@Override
	public String getDestination()
	{
		String dest = agent.spec.getDestination();
		// A null or empty destination in the spec falls back to the config's default.
		if ((dest != null)  &&  (dest.length() > 0))
			return dest;
		return getDefaultDestination();
	}

	@Override
	public String getDefaultDestination()
	{
		return agent.config.getDefaultDestination();
	}

	/**
	 * Splits on ';', trims each piece and drops empty ones. For " a; ;b " the result is [a, b].
	 */
	List splitPaths(String names)
	{
		List result = new ArrayList();
		
		StringTokenizer st = new StringTokenizer(names.trim(), ";");
		while (st.hasMoreTokens())
		{
			String name = st.nextToken().trim();
			if (name.length() > 0)
				result.add(name);
		}
		return result;
	}
}
