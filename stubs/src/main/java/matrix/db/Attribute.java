package matrix.db;

/**
 * Stand-in for an attribute value.
 */
public class Attribute
{
	final String	name;
	final String	value;

	public Attribute(AttributeType type, String value)
	{
		this.name = type.name;
		this.value = value;
	}
}
