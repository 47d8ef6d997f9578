package matrix.db;

import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the cursor over the connections one expansion found.
 */
public class ExpansionIterator
{
	private final Iterator<RelationshipWithSelect>	iterator;

	ExpansionIterator(List<RelationshipWithSelect> found)
	{
		this.iterator = found.iterator();
	}

	public boolean hasNext()
	{
		return iterator.hasNext();
	}

	public RelationshipWithSelect next()
	{
		return iterator.next();
	}

	public void close()
	{
	}
}
