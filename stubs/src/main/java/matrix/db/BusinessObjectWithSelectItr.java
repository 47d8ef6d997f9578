package matrix.db;

import java.util.Iterator;

/**
 * Stand-in for the cursor over a list of selected object values: next() moves, obj() reads.
 */
public class BusinessObjectWithSelectItr
{
	private final BusinessObjectWithSelectList	list;
	private int									index	= -1;

	public BusinessObjectWithSelectItr(BusinessObjectWithSelectList list)
	{
		this.list = list;
	}

	public boolean next()
	{
		return ++index < list.size();
	}

	public BusinessObjectWithSelect obj()
	{
		return list.get(index);
	}

	public Iterator<BusinessObjectWithSelect> iterator()
	{
		return list.iterator();
	}
}
