package com.lanvebex.platform.server;

import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.matrixone.apps.domain.util.PropertyUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.db.Store;
import matrix.util.StringList;

/**
 * Stand-in for the platform's index service, answered from the in-memory database:
 * /navigate follows the requested connection types from each input id to the objects of the
 * requested types; /expand goes one level down from each root over the requested connection types
 * and answers the root, each connection and the object at its end, each with a did, and the path
 * [root, connection, end]. Index fields are read through the selects of FIELDS.
 */
public final class IndexServlet extends HttpServlet
{
	private static final long	serialVersionUID	= 1L;

	/** Index field -> the database select that answers it. */
	private static final Map<String, String>	FIELDS				= new LinkedHashMap<>();

	static
	{
		String path = "paths[" + PropertyUtil.getSchemaProperty(null, "pathtype_AlternateContext") + "].path.";
		FIELDS.put("physicalid", "physicalid");
		FIELDS.put("current", "current");
		FIELDS.put("type", "type");
		FIELDS.put("revision", "revision");
		FIELDS.put("ds6w:label", "attribute[PLMEntity.V_Name]");
		FIELDS.put("ds6w:identifier", "name");
		FIELDS.put("ds6w:type", "type");
		FIELDS.put("ds6wg:revision", "revision");
		FIELDS.put("ds6wg:EnterpriseExtension.V_PartNumber", "attribute[EnterpriseExtension.V_PartNumber]");
		FIELDS.put("change_id", "physicalid");
		FIELDS.put("alternate_primary_item_physical_id", "from[" + PropertyUtil.getSchemaProperty(null, "relationship_AlternateOf") + "].to.physicalid");
		FIELDS.put("ALTERNATE_STATUS", "from.current");
		FIELDS.put("ContextScope", path + "attribute[" + PropertyUtil.getSchemaProperty(null, "attribute_AlternateContextScope") + "]");
		for (int element = 1; element <= 3; element++)
		{
			FIELDS.put("Element_" + element + "_PhysicalId", path + "element[" + (element - 1) + "].physicalid");
			FIELDS.put("Element_" + element + "_LogicalId", path + "element[" + (element - 1) + "].logicalid");
			FIELDS.put("Element_" + element + "_type", path + "element[" + (element - 1) + "].type");
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		JsonObject query = Json.createReader(request.getInputStream()).readObject();
		Context context = new Context(Store.getDefaultUser());
		try
		{
			// Any path other than /navigate is answered as an expand query here, whereas the
			// platform's index service tells its services apart by path.
			JsonObject answer = "/navigate".equals(request.getPathInfo()) ? navigate(context, query) : expand(context, query);
			response.setContentType("application/json");
			response.getWriter().write(answer.toString());
		}
		catch (Exception e)
		{
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
		}
	}

	private JsonObject navigate(Context context, JsonObject query) throws Exception
	{
		String types = join(query.getJsonArray("primitives").getJsonObject(0).getJsonObject("navigate_from_rel").getJsonObject("filter")
				.getJsonArray("rel_type"));
		List<String> typesToReturn = strings(query.getJsonObject("patternTypeFilters").getJsonObject("ALT_REF").getJsonArray("typesToReturn"));
		StringList fields = new StringList(strings(query.getJsonArray("attributes")).toArray(new String[0]));
		fields.add(0, "physicalid");
		JsonArrayBuilder results = Json.createArrayBuilder();
		for (String id : strings(query.getJsonArray("input_physical_ids")))
		{
			JsonArrayBuilder found = Json.createArrayBuilder();
			ExpansionIterator expansion = new BusinessObject(id).getExpansionIterator(context, types, "*", selects(fields),
					new StringList(), true, true, (short) 1, null, null, (short) 0, true, false, (short) 1);
			while (expansion.hasNext())
			{
				RelationshipWithSelect connection = expansion.next();
				if (typesToReturn.contains(connection.getTarget().getSelectData("type")))
				{
					JsonObjectBuilder object = Json.createObjectBuilder();
					for (String field : fields)
					{
						object.add(field, value(context, field, connection.getTarget().getSelectData(select(field)),
								connection.getTarget().getSelectData("physicalid")));
					}
					found.add(object);
				}
			}
			results.add(Json.createObjectBuilder().add("outputs", Json.createObjectBuilder().add("ALT_REF", found)));
		}
		return Json.createObjectBuilder().add("result", results).build();
	}

	private JsonObject expand(Context context, JsonObject query) throws Exception
	{
		String types = join(query.getJsonArray("type_filter_rel"));
		StringList objectFields = new StringList(strings(query.getJsonArray("select_bo")).toArray(new String[0]));
		StringList connectionFields = new StringList(strings(query.getJsonArray("select_rel")).toArray(new String[0]));
		JsonArrayBuilder results = Json.createArrayBuilder();
		for (String root : strings(query.getJsonArray("multi_root_physicalid")))
		{
			results.add(attributes(context, objectFields, new BusinessObject(root).select(context, selects(objectFields))::getSelectData));
			ExpansionIterator expansion = new BusinessObject(root).getExpansionIterator(context, types, "*", selects(objectFields),
					selects(connectionFields), false, true, (short) 1, null, null, (short) 0, true, false, (short) 1);
			while (expansion.hasNext())
			{
				RelationshipWithSelect connection = expansion.next();
				results.add(attributes(context, connectionFields, connection::getSelectData));
				results.add(attributes(context, objectFields, connection.getTarget()::getSelectData));
				results.add(Json.createObjectBuilder().add("path", Json.createArrayBuilder().add(root).add(connection.getSelectData("physicalid"))
						.add(connection.getTarget().getSelectData("physicalid"))));
			}
		}
		return Json.createObjectBuilder().add("results", results).build();
	}

	/** One result of an expansion: its fields as name/value pairs, with its physical id as did. */
	private JsonObject attributes(Context context, List<String> fields, java.util.function.Function<String, String> selected) throws Exception
	{
		JsonArrayBuilder attributes = Json.createArrayBuilder();
		String physicalId = selected.apply("physicalid");
		attributes.add(Json.createObjectBuilder().add("name", "did").add("value", physicalId));
		for (String field : fields)
		{
			if (!select(field).isEmpty())
			{
				attributes.add(Json.createObjectBuilder().add("name", field).add("value", value(context, field, selected.apply(select(field)), physicalId)));
			}
		}
		return Json.createObjectBuilder().add("attributes", attributes).build();
	}

	private String value(Context context, String field, String selected, String physicalId) throws Exception
	{
		if ("change_id".equals(field))
		{
			String changeControl = ChangeActionFactory.CreateChangeActionFactory().getChangeControlFromPidList(context, new StringList(physicalId)).get(physicalId);
			return "NONE".equals(changeControl) ? "" : changeControl;
		}
		return selected;
	}

	/** The database select that answers an index field, "" for a field the index does not hold. */
	private static String select(String field)
	{
		return FIELDS.getOrDefault(field, "");
	}

	private static StringList selects(List<String> fields)
	{
		StringList selects = new StringList();
		selects.add("physicalid");
		selects.add("type");
		for (String field : fields)
		{
			selects.add(select(field));
		}
		return selects;
	}

	private static List<String> strings(JsonArray array)
	{
		return array.getValuesAs(JsonString.class).stream().map(JsonString::getString).toList();
	}

	private static String join(JsonArray array)
	{
		return String.join(",", strings(array));
	}
}
