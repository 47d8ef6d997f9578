package matrix.db;

import java.util.List;

/**
 * Stand-in for the cursor over a list of selected connection values: next() moves, obj() reads.
 */
public class RelationshipWithSelectItr
{
	private final List<RelationshipWithSelect>	list;
	private int									index	= -1;

	public RelationshipWithSelectItr(List<RelationshipWithSelect> list)
	{
		this.list = list;
	}

	public boolean next()
	{
		return ++index < list.size();
	}

	public RelationshipWithSelect obj()
	{
		return list.get(index);
	}
}
