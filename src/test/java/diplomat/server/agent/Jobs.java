package diplomat.server.agent;

import diplomat.common.AuditRecord;
import diplomat.common.FileRecord;
import diplomat.common.KeyReference;
import diplomat.model.Direction;
import diplomat.common.FileHistoryRecord;
import diplomat.server.StartedServer;
import diplomat.server.job.PagingPhase;
import diplomat.server.job.Transaction;
import diplomat.server.scheduler.TransactionScheduler;
import diplomat.server.notification.mail.SummaryRecord;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;

/**
 * Test helper: a job as a run has it while it moves one file, the files it moves, and the
 * setting of model fields that only the datastore fills in.
 */
public final class Jobs
{
	private Jobs()
	{
	}

	/**
	 * A job of a new outbound definition, in the started server, with the records a run makes
	 * before it moves a file.
	 */
	public static Transaction running(String name) throws Exception
	{
		StartedServer.get();
		KeyReference definition = new KeyReference(Direction.OUTBOUND, name);
		Transaction job = Transaction.create(new TransactionScheduler(definition), definition, true, null, 0);
		set(job, "auditRecord", new AuditRecord());
		set(job, "summary", new SummaryRecord(definition));
		set(job, "pagingPhase", new PagingPhase(job));
		set(job, "historyEntry", new FileRecord());
		set(job, "currentEntry", new FileHistoryRecord(name, name));
		return job;
	}

	/**
	 * Sets a field declared by the object's class or one of its superclasses.
	 */
	public static void set(Object target, String field, Object value) throws Exception
	{
		for (Class c = target.getClass(); c != null; c = c.getSuperclass())
		{
			try
			{
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				f.set(target, value);
				return;
			}
			catch (NoSuchFieldException e)
			{
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(field);
	}

	/**
	 * Writes a file for a run or an agent to move.
	 */
	public static File write(File dir, String name, String text) throws IOException
	{
		File file = new File(dir, name);
		Files.writeString(file.toPath(), text);
		return file;
	}
}
