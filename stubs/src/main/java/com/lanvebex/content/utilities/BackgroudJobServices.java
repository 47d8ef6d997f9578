package com.lanvebex.content.utilities;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import matrix.db.Context;
import matrix.db.Store;

import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's background jobs: a job is recorded with its title, connected to the
 * context object, and runs the named program's method (Context, String[]) on a thread of its own,
 * in its own context and transaction for the same user; it ends Succeeded or Failed.
 */
public final class BackgroudJobServices
{
	/**
	 * A recorded job.
	 */
	public static final class BackgroundJob
	{
		public final String		title, contextObjectId;
		public volatile String	status	= "Running";

		BackgroundJob(String title, String contextObjectId)
		{
			this.title = title;
			this.contextObjectId = contextObjectId;
		}
	}

	private static final List<BackgroundJob>	jobs	= new ArrayList<>();

	private BackgroudJobServices()
	{
	}

	public static void executeProcessInBackground(Context context, Map<String, String> parameters, String[] args)
	{
		BackgroundJob job = new BackgroundJob(parameters.get("Title"), parameters.get("ContextObjectId"));
		Store.add(context, jobs, job);
		String user = context.getUser();
		new Thread(() -> {
			Context jobContext = new Context(user);
			try
			{
				jobContext.start(true);
				Class<?> program = Class.forName(parameters.get("Program"));
				program.getMethod(parameters.get("Method"), Context.class, String[].class).invoke(program.getDeclaredConstructor().newInstance(),
						jobContext, args);
				jobContext.commit();
				job.status = "Succeeded";
			}
			catch (Exception e)
			{
				LoggerFactory.getLogger(BackgroudJobServices.class).error("background job " + job.title + " failed", e);
				job.status = "Failed";
				jobContext.shutdown();
			}
		}, job.title).start();
	}

	/** The jobs connected to the object whose title starts with the given title. */
	public static List<BackgroundJob> getConnectedBackgroundJobObjects(Context context, String objectId, String title)
	{
		synchronized (Store.class)
		{
			List<BackgroundJob> found = new ArrayList<>();
			for (BackgroundJob job : jobs)
			{
				if (job.contextObjectId.equals(objectId) && job.title.startsWith(title))
				{
					found.add(job);
				}
			}
			return found;
		}
	}
}
