package matrix.db;

import java.util.ArrayList;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Stand-in for the platform's connection, known by its id.
 */
public class Relationship
{
	private final String	id;

	public Relationship(String id)
	{
		this.id = id;
	}

	/** The connection's id. */
	public String getName()
	{
		return id;
	}

	public void deleteAllPaths(Context context) throws MatrixException
	{
		deletePaths(context, Store.connection(id));
	}

	static void deletePaths(Context context, Store.Item connection)
	{
		synchronized (Store.class)
		{
			for (Store.PathRecord p : new ArrayList<>(Store.paths.values()))
			{
				if (p.owner == connection)
				{
					Store.remove(context, Store.paths, p.id);
				}
			}
		}
	}

	/**
	 * Adds a path of the given type owned by this connection.
	 */
	public void addPath(Context context, String pathType, Path.Element[] elements, AttributeList attributes) throws MatrixException
	{
		Store.PathRecord path = new Store.PathRecord();
		path.id = Store.newId();
		path.type = pathType;
		path.owner = Store.connection(id);
		path.elements = elements.clone();
		for (Attribute attribute : attributes)
		{
			path.attributes.put(attribute.name, attribute.value);
		}
		Store.put(context, Store.paths, path.id, path);
	}

	/**
	 * The selected values of the connections, in the order of the ids.
	 */
	public static List<RelationshipWithSelect> getSelectRelationshipData(Context context, String[] ids, StringList selects) throws MatrixException
	{
		List<RelationshipWithSelect> list = new ArrayList<>();
		for (String id : ids)
		{
			list.add(new RelationshipWithSelect(Store.select(Store.connection(id), selects), null));
		}
		return list;
	}
}
