package matrix.db;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the cursor over the paths a query found.
 */
public class PathQueryIterator
{
	private final Iterator<PathWithSelect>	iterator;

	PathQueryIterator(List<PathWithSelect> found)
	{
		this.iterator = found.iterator();
	}

	public boolean hasNext()
	{
		return iterator.hasNext();
	}

	public PathWithSelect next()
	{
		return iterator.next();
	}

	public void close()
	{
	}
}
