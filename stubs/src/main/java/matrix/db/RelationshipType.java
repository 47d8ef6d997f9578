package matrix.db;

/**
 * Stand-in for a connection type, known by its name.
 */
public class RelationshipType
{
	final String	name;

	public RelationshipType(String name)
	{
		this.name = name;
	}
}
