package matrix.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Stand-in for the platform's business object, known by its id (its physical id here) or, before
 * it is created, by type, name, revision and vault.
 */
public class BusinessObject
{
	protected String		id;
	private final String	type, name, revision, vault;

	public BusinessObject(String id)
	{
		this(null, null, null, null);
		this.id = id;
	}

	public BusinessObject(String type, String name, String revision, String vault)
	{
		this.type = type;
		this.name = name;
		this.revision = revision;
		this.vault = vault;
	}

	public BusinessObjectWithSelect select(Context context, StringList selects) throws MatrixException
	{
		return new BusinessObjectWithSelect(Store.select(Store.object(id), selects));
	}

	/**
	 * The selected values of the objects, in the order of the ids.
	 */
	public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context context, String[] ids, StringList selects) throws MatrixException
	{
		BusinessObjectWithSelectList list = new BusinessObjectWithSelectList();
		for (String id : ids)
		{
			list.add(new BusinessObjectWithSelect(Store.select(Store.object(id), selects)));
		}
		return list;
	}

	/**
	 * Creates the object in the first state of its policy; this instance then refers to it.
	 */
	public void create(Context context, String policy, String unused, AttributeList attributes, String organization, String project) throws MatrixException
	{
		Store.Item item = newObject(type, name, revision, vault, policy, organization, project);
		for (Attribute attribute : attributes)
		{
			item.attributes.put(attribute.name, attribute.value);
		}
		Store.put(context, Store.objects, item.id, item);
		id = item.id;
	}

	private static Store.Item newObject(String type, String name, String revision, String vault, String policy, String organization, String project)
	{
		Store.Item item = new Store.Item();
		item.id = Store.newId();
		item.logicalid = Store.newId();
		item.majorid = Store.newId();
		item.stamp = Store.nextStamp();
		item.type = type;
		item.name = name;
		item.revision = revision;
		item.vault = vault;
		item.policy = policy;
		List<String> states = Store.states(policy);
		item.current = states.isEmpty() ? "" : states.get(0);
		item.organization = organization;
		item.project = project;
		return item;
	}

	/**
	 * Copies type, policy and attributes into a new object, with the connections that the schema
	 * names in cloneRelationships copied from it.
	 */
	public BusinessObject clone(Context context, Visuals visuals, String name, String revision, String vault, boolean unused1, boolean unused2,
			boolean unused3, String organization, String project) throws MatrixException
	{
		synchronized (Store.class)
		{
			Store.Item source = Store.object(id);
			Store.Item item = newObject(source.type, name, revision, vault, source.policy, organization, project);
			item.attributes.putAll(source.attributes);
			Store.put(context, Store.objects, item.id, item);
			List<String> cloned = Arrays.asList(Store.schema("cloneRelationships").split("\\s*,\\s*"));
			for (Store.Item c : new ArrayList<>(Store.connections.values()))
			{
				if (c.from == source && cloned.contains(c.type))
				{
					Store.Item copy = newConnection(c.type, item, c.to);
					copy.attributes.putAll(c.attributes);
					Store.put(context, Store.connections, copy.id, copy);
				}
			}
			return new BusinessObject(item.id);
		}
	}

	private static Store.Item newConnection(String type, Store.Item from, Store.Item to)
	{
		Store.Item connection = new Store.Item();
		connection.id = Store.newId();
		connection.logicalid = connection.id;
		connection.majorid = connection.id;
		connection.stamp = Store.nextStamp();
		connection.type = type;
		connection.from = from;
		connection.to = to;
		return connection;
	}

	/**
	 * Connects this object to the target with a new connection of the given type.
	 */
	public Relationship connect(Context context, Visuals visuals, RelationshipType type, boolean unused, BusinessObject target,
			BusinessInterfaceList interfaces, AttributeList attributes, String unused1, String unused2, String unused3, String unused4,
			Object unused5) throws MatrixException
	{
		Store.Item connection = newConnection(type.name, Store.object(id), Store.object(target.id));
		for (Attribute attribute : attributes)
		{
			connection.attributes.put(attribute.name, attribute.value);
		}
		Store.put(context, Store.connections, connection.id, connection);
		return new Relationship(connection.id);
	}

	/**
	 * Deletes the object, the connections at either end of it and their paths.
	 */
	public void remove(Context context) throws MatrixException
	{
		synchronized (Store.class)
		{
			Store.Item item = Store.object(id);
			for (Store.Item c : new ArrayList<>(Store.connections.values()))
			{
				if (c.from == item || c.to == item)
				{
					Relationship.deletePaths(context, c);
					Store.remove(context, Store.connections, c.id);
				}
			}
			Store.remove(context, Store.objects, id);
		}
	}

	/**
	 * Moves the object to the next state of its policy.
	 */
	public void promote(Context context) throws MatrixException
	{
		Store.Item item = Store.object(id);
		List<String> states = Store.states(item.policy);
		int index = states.indexOf(item.current);
		if (index < 0 || index == states.size() - 1)
		{
			throw new MatrixException("Cannot promote '" + item.name + "' from state '" + item.current + "'");
		}
		Store.setCurrent(context, item, states.get(index + 1));
	}

	/**
	 * Expands one level: the connections of the given types that end at this object (getTo) or
	 * start at it (getFrom), keeping those whose far end passes objectWhere.
	 */
	public ExpansionIterator getExpansionIterator(Context context, String relationshipPattern, String typePattern, StringList objectSelects,
			StringList relationshipSelects, boolean getTo, boolean getFrom, short recurse, String objectWhere, String relationshipWhere,
			short limit, boolean checkHidden, boolean preventDuplicates, short pageSize) throws MatrixException
	{
		List<String> types = Arrays.asList(relationshipPattern.split("\\s*,\\s*"));
		List<RelationshipWithSelect> found = new ArrayList<>();
		synchronized (Store.class)
		{
			Store.Item item = Store.object(id);
			for (Store.Item c : Store.connections.values())
			{
				if (!types.contains(c.type))
				{
					continue;
				}
				Store.Item far = getTo && c.to == item ? c.from : getFrom && c.from == item ? c.to : null;
				if (far != null && Store.matches(objectWhere, select -> Store.objectSelect(far, select)))
				{
					found.add(new RelationshipWithSelect(Store.select(c, relationshipSelects),
							new BusinessObjectWithSelect(Store.select(far, objectSelects))));
				}
			}
		}
		return new ExpansionIterator(found);
	}
}
