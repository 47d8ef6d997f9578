/*
 * Keeps the whole database in static maps inside this JVM, so unlike the platform's database
 * nothing outlives the process. A change made by one context is seen by every other context at
 * once, even before commit. Abort replays the recorded undo steps in reverse instead of rolling
 * back a database transaction.
 */
package matrix.db;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.JsonString;
import jakarta.json.JsonValue;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Function;

import matrix.util.MatrixException;

/**
 * Stand-in for the platform's database: an in-memory store of objects, connections, their paths,
 * expressions, users and the schema. The schema comes from every META-INF/schema.properties on the
 * class path (the add-ons' own) and from the data file; the rest from the data file. Each change
 * made inside a transaction is recorded on its context so that abort can undo it.
 */
public final class Store
{
	/** An object, or a connection when from and to are set. */
	static final class Item
	{
		String						id, type, name = "", revision = "", vault = "", policy = "", current = "";
		String						logicalid, majorid, organization = "", project = "", reservedby = "";
		long						stamp;
		Item						from, to;
		final Map<String, String>	attributes	= new LinkedHashMap<>();
	}

	/** A path owned by a connection. */
	static final class PathRecord
	{
		String						id, type;
		Item						owner;
		Path.Element[]				elements;
		final Map<String, String>	attributes	= new LinkedHashMap<>();
	}

	static final Map<String, Item>			objects			= new LinkedHashMap<>();
	static final Map<String, Item>			connections		= new LinkedHashMap<>();
	static final Map<String, PathRecord>	paths			= new LinkedHashMap<>();
	private static final Properties			schema			= new Properties();
	private static final Properties			properties		= new Properties();
	private static final Map<String, String>	expressions		= new LinkedHashMap<>();
	private static final Map<String, JsonObject>	users			= new LinkedHashMap<>();
	private static String					defaultUser		= "";
	private static long						stampCounter	= 0;

	static
	{
		try
		{
			Enumeration<URL> schemas = Store.class.getClassLoader().getResources("META-INF/schema.properties");
			while (schemas.hasMoreElements())
			{
				try (InputStream in = schemas.nextElement().openStream())
				{
					schema.load(in);
				}
			}
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private Store()
	{
	}

	/**
	 * Fills the store from a data file: users, schema, properties, expressions, objects, connections
	 * and paths (their elements given by id). What it names again replaces what the store held.
	 */
	public static synchronized void load(Reader data)
	{
		try (JsonReader reader = Json.createReader(data))
		{
			JsonObject file = reader.readObject();
			defaultUser = file.getString("defaultUser", defaultUser);
			file.getOrDefault("users", JsonValue.EMPTY_JSON_OBJECT).asJsonObject().forEach((name, user) -> users.put(name, (JsonObject) user));
			file.getOrDefault("schema", JsonValue.EMPTY_JSON_OBJECT).asJsonObject().forEach((key, value) -> schema.setProperty(key, text(value)));
			file.getOrDefault("properties", JsonValue.EMPTY_JSON_OBJECT).asJsonObject().forEach((key, value) -> properties.setProperty(key, text(value)));
			file.getOrDefault("expressions", JsonValue.EMPTY_JSON_OBJECT).asJsonObject().forEach((key, value) -> expressions.put(key, text(value)));
			for (JsonValue value : file.getOrDefault("objects", JsonValue.EMPTY_JSON_ARRAY).asJsonArray())
			{
				JsonObject o = (JsonObject) value;
				Item item = newItem(o.getString("id", null), o.getString("type"), o);
				item.name = o.getString("name", item.id);
				item.revision = o.getString("revision", "");
				item.policy = o.getString("policy", "");
				item.current = o.getString("current", "");
				item.vault = o.getString("vault", "vplm");
				item.organization = o.getString("organization", userValue(defaultUser, "organization"));
				item.project = o.getString("project", userValue(defaultUser, "project"));
				item.reservedby = o.getString("reservedby", "");
				objects.put(item.id, item);
			}
			for (JsonValue value : file.getOrDefault("connections", JsonValue.EMPTY_JSON_ARRAY).asJsonArray())
			{
				JsonObject c = (JsonObject) value;
				Item item = newItem(c.getString("id", null), c.getString("type"), c);
				item.from = objects.get(c.getString("from"));
				item.to = objects.get(c.getString("to"));
				connections.put(item.id, item);
			}
			for (JsonValue value : file.getOrDefault("paths", JsonValue.EMPTY_JSON_ARRAY).asJsonArray())
			{
				JsonObject p = (JsonObject) value;
				PathRecord path = new PathRecord();
				path.id = p.getString("id", newId());
				path.type = p.getString("type");
				path.owner = connections.get(p.getString("owner"));
				List<String> ids = p.getJsonArray("elements").getValuesAs(JsonString::getString);
				path.elements = new Path.Element[ids.size()];
				for (int i = 0; i < ids.size(); i++)
				{
					Item e = connections.containsKey(ids.get(i)) ? connections.get(ids.get(i)) : objects.get(ids.get(i));
					path.elements[i] = new Path.Element(i, (short) (e.from == null ? 1 : 2), e.type, e.id, e.majorid, e.logicalid, Long.toString(e.stamp), false);
				}
				if (p.containsKey("attributes"))
				{
					p.getJsonObject("attributes").forEach((name, v) -> path.attributes.put(name, text(v)));
				}
				paths.put(path.id, path);
			}
		}
	}

	private static String text(JsonValue value)
	{
		return value.getValueType() == JsonValue.ValueType.STRING ? ((JsonString) value).getString() : value.toString();
	}

	private static Item newItem(String id, String type, JsonObject data)
	{
		Item item = new Item();
		item.id = id == null ? newId() : id;
		item.type = type;
		item.logicalid = data.getString("logicalid", item.id);
		item.majorid = data.getString("majorid", item.id);
		item.stamp = ++stampCounter;
		if (data.containsKey("attributes"))
		{
			data.getJsonObject("attributes").forEach((name, v) -> item.attributes.put(name, text(v)));
		}
		return item;
	}

	static String newId()
	{
		return UUID.randomUUID().toString().replace("-", "").toUpperCase();
	}

	static synchronized long nextStamp()
	{
		return ++stampCounter;
	}

	// ---------------------------------------------------------------- users, schema, expressions

	public static synchronized String getDefaultUser()
	{
		return defaultUser;
	}

	/**
	 * A value of the user's entry in the data file: organization, project or securityContext.
	 */
	public static synchronized String userValue(String user, String key)
	{
		JsonObject entry = users.get(user);
		return entry == null ? "" : entry.getString(key, "");
	}

	/** The schema value of a key, "" when the schema has none. */
	public static synchronized String schema(String key)
	{
		return schema.getProperty(key, "");
	}

	/** The symbolic name whose schema value is the given admin name, "" when there is none. */
	public static synchronized String symbolicName(String prefix, String name)
	{
		for (String key : schema.stringPropertyNames())
		{
			if (key.startsWith(prefix) && name.equals(schema.getProperty(key)))
			{
				return key;
			}
		}
		return "";
	}

	/** A framework property; a missing key throws. */
	public static synchronized String property(String key) throws MatrixException
	{
		String value = properties.getProperty(key);
		if (value == null)
		{
			throw new MatrixException("No property " + key);
		}
		return value;
	}

	public static synchronized String expression(String name)
	{
		return expressions.getOrDefault(name, "");
	}

	// ---------------------------------------------------------------- changes and their undo

	/**
	 * Adds a value to a list kept by a stand-in, undone when the context's transaction aborts.
	 */
	public static synchronized <T> void add(Context context, List<T> list, T value)
	{
		list.add(value);
		context.onAbort(() -> list.remove(value));
	}

	static synchronized <T> void put(Context context, Map<String, T> map, String key, T value)
	{
		map.put(key, value);
		context.onAbort(() -> map.remove(key));
	}

	static synchronized <T> void remove(Context context, Map<String, T> map, String key)
	{
		T old = map.remove(key);
		if (old != null)
		{
			context.onAbort(() -> map.put(key, old));
		}
	}

	static synchronized void setCurrent(Context context, Item item, String state)
	{
		String old = item.current;
		long oldStamp = item.stamp;
		item.current = state;
		item.stamp = nextStamp();
		context.onAbort(() -> {
			item.current = old;
			item.stamp = oldStamp;
		});
	}

	/**
	 * Moves an object straight to a state of its policy; a state the policy lacks throws.
	 */
	public static synchronized void setState(Context context, String id, String state) throws MatrixException
	{
		Item item = object(id);
		if (!states(item.policy).contains(state))
		{
			throw new MatrixException("State '" + state + "' is not in policy '" + item.policy + "'");
		}
		setCurrent(context, item, state);
	}

	/**
	 * A name that starts with the prefix and that no object has yet.
	 */
	public static synchronized String uniqueName(String prefix, int digits)
	{
		while (true)
		{
			String name = prefix + String.format("%0" + digits + "d", nextStamp());
			if (objects.values().stream().noneMatch(o -> name.equals(o.name)))
			{
				return name;
			}
		}
	}

	static synchronized void undo(List<Runnable> undoLog)
	{
		for (int i = undoLog.size() - 1; i >= 0; i--)
		{
			undoLog.get(i).run();
		}
	}

	// ---------------------------------------------------------------- lookups and selects

	static synchronized Item object(String id) throws MatrixException
	{
		Item item = id == null ? null : objects.get(id);
		if (item == null)
		{
			throw new MatrixException("Business object '" + id + "' does not exist");
		}
		return item;
	}

	static synchronized Item connection(String id) throws MatrixException
	{
		Item item = id == null ? null : connections.get(id);
		if (item == null)
		{
			throw new MatrixException("Connection '" + id + "' does not exist");
		}
		return item;
	}

	/** The states of a policy, in order, from the schema. */
	static List<String> states(String policy)
	{
		List<String> states = new ArrayList<>();
		for (String state : schema("policy." + policy + ".states").split(","))
		{
			if (!state.isBlank())
			{
				states.add(state.trim());
			}
		}
		return states;
	}

	static synchronized Map<String, String> select(Item item, List<String> selects)
	{
		Map<String, String> values = new LinkedHashMap<>();
		for (String select : selects)
		{
			values.put(select, item.from == null ? objectSelect(item, select) : connectionSelect(item, select));
		}
		return values;
	}

	static String objectSelect(Item o, String select)
	{
		if (select.startsWith("from[") || select.startsWith("to["))
		{
			boolean from = select.startsWith("from[");
			int close = select.indexOf(']');
			String type = select.substring(from ? 5 : 3, close);
			Item found = null;
			// Only the first connection of the type is used, unlike the platform, which gives a
			// value for each such connection.
			for (Item c : connections.values())
			{
				if (c.type.equals(type) && (from ? c.from : c.to) == o)
				{
					found = c;
					break;
				}
			}
			if (close == select.length() - 1)
			{
				return found == null ? "False" : "True";
			}
			return found == null ? "" : connectionSelect(found, select.substring(close + 2));
		}
		switch (select)
		{
			case "name":
				return o.name;
			case "revision":
				return o.revision;
			case "current":
				return o.current;
			case "policy":
				return o.policy;
			case "vault":
				return o.vault;
			case "organization":
				return o.organization;
			case "project":
				return o.project;
			case "reserved":
				return o.reservedby.isEmpty() ? "FALSE" : "TRUE";
			case "reservedby":
				return o.reservedby;
			default:
				return common(o, select);
		}
	}

	static String connectionSelect(Item c, String select)
	{
		if (select.startsWith("from."))
		{
			return objectSelect(c.from, select.substring(5));
		}
		if (select.startsWith("to."))
		{
			return objectSelect(c.to, select.substring(3));
		}
		if (select.startsWith("paths["))
		{
			int close = select.indexOf(']');
			String type = select.substring(6, close);
			for (PathRecord p : paths.values())
			{
				if (p.owner == c && p.type.equals(type))
				{
					return pathSelect(p, select.substring(close + 1).replaceFirst("^\\.path\\.", ""));
				}
			}
			return "";
		}
		return common(c, select);
	}

	static String pathSelect(PathRecord p, String select)
	{
		if (select.startsWith("owner."))
		{
			return connectionSelect(p.owner, select.substring(6));
		}
		if ("id".equals(select))
		{
			return p.id;
		}
		if (select.startsWith("element["))
		{
			return elementSelect(p, select);
		}
		if ("value".equals(select))
		{
			StringBuilder value = new StringBuilder(p.type);
			for (Path.Element e : p.elements)
			{
				value.append('^').append(e.kind == 2 ? "connection" : "businessobject").append(',').append(e.type).append(',')
						.append(e.physicalId).append(',').append(e.logicalId).append(',').append(e.majorId).append(',').append(e.updateStamp);
			}
			return value.toString();
		}
		return attribute(p.attributes, select);
	}

	private static String common(Item item, String select)
	{
		switch (select)
		{
			case "id":
			case "physicalid":
				return item.id;
			case "logicalid":
				return item.logicalid;
			case "majorid":
				return item.majorid;
			case "type":
				return item.type;
			case "updatestamp":
				return Long.toString(item.stamp);
			default:
				return attribute(item.attributes, select);
		}
	}

	private static String attribute(Map<String, String> attributes, String select)
	{
		if (select.startsWith("attribute[") && select.endsWith("]"))
		{
			return attributes.getOrDefault(select.substring(10, select.length() - 1), "");
		}
		return "";
	}

	/**
	 * Tells whether a where expression "select==value" holds; an empty expression always holds.
	 */
	static boolean matches(String where, Function<String, String> selectValue)
	{
		if (where == null || where.isBlank())
		{
			return true;
		}
		// Only a single "select==value" test is parsed, unlike the platform's where grammar, which
		// also has other operators and joins tests with && and ||.
		int eq = where.indexOf("==");
		return selectValue.apply(where.substring(0, eq).trim()).equalsIgnoreCase(where.substring(eq + 2).trim());
	}

	/** A value of a path element, "element[N].physicalid" (logicalid, majorid, type). */
	private static String elementSelect(PathRecord p, String select)
	{
		int close = select.indexOf(']');
		int index = Integer.parseInt(select.substring(8, close));
		if (index >= p.elements.length)
		{
			return "";
		}
		Path.Element e = p.elements[index];
		switch (select.substring(close + 2))
		{
			case "physicalid":
				return e.physicalId;
			case "logicalid":
				return e.logicalId;
			case "majorid":
				return e.majorId;
			default:
				return e.type;
		}
	}

	/** The paths of a type matching a where expression on them ("element[0].physicalid==X"), in creation order. */
	static synchronized List<PathRecord> paths(String type, String where)
	{
		List<PathRecord> found = new ArrayList<>();
		for (PathRecord p : paths.values())
		{
			if (p.type.equals(type) && matches(where, select -> pathSelect(p, select)))
			{
				found.add(p);
			}
		}
		return found;
	}
}
