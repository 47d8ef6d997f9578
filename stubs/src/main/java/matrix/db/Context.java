package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import matrix.util.MatrixException;

/**
 * Stand-in for the platform's session context: a user, a session and one transaction at a time.
 * Abort undoes every change made since start; there is no lock held between start and the end.
 */
public class Context
{
	private final String			user;
	private final Session			session		= new Session();
	private boolean					transactionActive;
	private final List<Runnable>	undoLog		= new ArrayList<>();

	public Context(String user)
	{
		this.user = user;
	}

	public String getUser()
	{
		return user;
	}

	public Session getSession()
	{
		return session;
	}

	public void start(boolean write) throws MatrixException
	{
		if (transactionActive)
		{
			throw new MatrixException("Transaction already active");
		}
		undoLog.clear();
		transactionActive = true;
	}

	public boolean isTransactionActive()
	{
		return transactionActive;
	}

	public void commit() throws MatrixException
	{
		if (!transactionActive)
		{
			throw new MatrixException("No transaction active");
		}
		undoLog.clear();
		transactionActive = false;
	}

	public void abort() throws MatrixException
	{
		if (!transactionActive)
		{
			throw new MatrixException("No transaction active");
		}
		Store.undo(undoLog);
		undoLog.clear();
		transactionActive = false;
	}

	/**
	 * Ends the session; an open transaction is aborted.
	 */
	public void shutdown()
	{
		if (transactionActive)
		{
			Store.undo(undoLog);
			undoLog.clear();
			transactionActive = false;
		}
	}

	/**
	 * Records how to undo a change made by this context, when a transaction is open.
	 */
	void onAbort(Runnable undo)
	{
		if (transactionActive)
		{
			undoLog.add(undo);
		}
	}

	/**
	 * The session of a context: its id ("id:server") and language.
	 */
	public static final class Session
	{
		private final String	sessionId	= UUID.randomUUID().toString().replace("-", "") + ":stub";

		public String getSessionId()
		{
			return sessionId;
		}

		public String getLanguage()
		{
			return "en";
		}
	}
}
