package matrix.db;

/**
 * Stand-in for an attribute type, known by its name.
 */
public class AttributeType
{
	final String	name;

	public AttributeType(String name)
	{
		this.name = name;
	}
}
