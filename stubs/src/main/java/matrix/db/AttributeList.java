package matrix.db;

import java.util.Vector;

/**
 * Stand-in for a list of attribute values.
 */
public class AttributeList extends Vector<Attribute>
{
	private static final long	serialVersionUID	= 1L;

	public AttributeList()
	{
		super();
	}

	public AttributeList(int capacity)
	{
		super(capacity);
	}
}
