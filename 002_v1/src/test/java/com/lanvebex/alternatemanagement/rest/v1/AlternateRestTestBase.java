package com.lanvebex.alternatemanagement.rest.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.Map;
import java.util.TreeMap;

/**
 * Data of each test and calls over it: an id written "@X" in a text becomes "&lt;prefix&gt;X", with
 * the prefix that load gave the test's data.
 */
abstract class AlternateRestTestBase extends RestTestBase
{
	/**
	 * The primary Primary (@P) in the parents Parent (@PAR, instance @I1 "P.1") and Parent Two (@PAR2,
	 * instance @I2 "P.2"); its alternate @A (reference @RA, Proposed), its reference substitute @B in
	 * the parent @PAR (@RB, Proposed), its instance substitute @C on the instance @I1 (@RC, Qualified);
	 * the items @D and @E; the item None (@N, in @PAR2 by @I3) without alternates.
	 */
	private static final String	WORLD	= """
			{'objects':[%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s],
			'connections':[%s,%s,%s,%s,%s,%s],
			'paths':[%s,%s]}""".formatted(item("@P", "Primary", "RELEASED"), item("@A", "Alt A", "RELEASED"), item("@B", "Sub B", "RELEASED"),
			item("@C", "Sub C", "IN_WORK"), item("@D", "Sub D", "IN_WORK"), item("@E", "Sub E", "IN_WORK"), item("@PAR", "Parent", "IN_WORK"),
			item("@PAR2", "Parent Two", "IN_WORK"), item("@N", "None", "IN_WORK"), reference("@RA", "Proposed"), reference("@RB", "Proposed"),
			reference("@RC", "Qualified"), instance("@I1", "@PAR", "@P", "P.1"), instance("@I2", "@PAR2", "@P", "P.2"), instance("@I3", "@PAR2", "@N", "N.1"),
			alternate("@RA", "@P", "@A"), alternate("@RB", "@P", "@B"), alternate("@RC", "@P", "@C"), path("@RB", "@PAR"), path("@RC", "@PAR", "@I1"));

	/** Substitutes of @P in the other parent: @D in @PAR2 (@RD) and @E on @I2 (@RE), both Proposed. */
	private static final String	OTHERS	= "{'objects':[%s,%s],'connections':[%s,%s],'paths':[%s,%s]}".formatted(reference("@RD", "Proposed"),
			reference("@RE", "Proposed"), alternate("@RD", "@P", "@D"), alternate("@RE", "@P", "@E"), path("@RD", "@PAR2"), path("@RE", "@PAR2", "@I2"));

	static String item(String id, String title, String state)
	{
		return "{'id':'%s','type':'VPMReference','name':'%1$s','revision':'A','policy':'VPLM_SMB_Definition','current':'%s','attributes':{'PLMEntity.V_Name':'%s'}}"
				.formatted(id, state, title);
	}

	static String reference(String id, String state)
	{
		return "{'id':'%s','type':'Alternate Reference','name':'%1$s','revision':'A','policy':'Alternate Reference','current':'%s','attributes':{'V_Name':'Interchangeability'}}"
				.formatted(id, state);
	}

	/** An instance, its logical id made of its child and title (the same in revisions of a parent). */
	static String instance(String id, String parent, String child, String title)
	{
		return "{'id':'%s','type':'VPMInstance','from':'%s','to':'%s','logicalid':'%3$s.%4$s','attributes':{'PLMInstance.PLM_ExternalID':'%s'}}".formatted(id,
				parent, child, title);
	}

	/** The connections of a reference: Alternate Of to the primary, Alternate Item to the item. */
	static String alternate(String reference, String primary, String item)
	{
		return "{'id':'%s.OF','type':'Alternate Of','from':'%1$s','to':'%s'},{'id':'%1$s.ITEM','type':'Alternate Item','from':'%1$s','to':'%s'}".formatted(reference,
				primary, item);
	}

	/** The context path of a substitute: its parent and, for an instance substitute, the instance. */
	static String path(String reference, String... elements)
	{
		return "{'type':'AlternateContext','owner':'%s.ITEM','elements':['%s'],'attributes':{'AlternateContextScope':'Strict'}}".formatted(reference,
				String.join("','", elements));
	}

	/** Loads the world; returns its prefix. */
	static String world()
	{
		return load(WORLD);
	}

	/** Loads the world and the substitutes of @P in the other parent; returns the prefix. */
	static String worldWithOthers()
	{
		String p = world();
		load(OTHERS.replace("@", p));
		return p;
	}

	/** POSTs a body with ids "@X" of prefix p; the answer must be a success. */
	static JsonObject call(String p, String endpoint, String body, String... headers) throws Exception
	{
		Answer answer = post(endpoint.replace("@", p), body.replace("@", p), headers);
		assertEquals(200, answer.status(), answer.json().toString());
		assertEquals("success", answer.json().getString("status"));
		return answer.json();
	}

	/** A JSON text with ids "@X" of prefix p. */
	static JsonValue json(String p, String text)
	{
		return Json.createReader(new StringReader(text.replace("'", "\"").replace("@", p))).readValue();
	}

	/**
	 * The entries by the value of a key (prefix shown as "@"), each shown as its Operation and its
	 * non-empty parent and instance context ids.
	 */
	static Map<String, String> shown(String p, JsonArray entries, String key)
	{
		Map<String, String> shown = new TreeMap<>();
		for (JsonObject entry : entries.getValuesAs(JsonObject.class))
		{
			String value = entry.getString("Operation");
			for (String context : new String[] { "ParentContextPhysicalid", "InstanceContextPhysicalid" })
			{
				value += entry.getString(context, "").isEmpty() ? "" : " " + entry.getString(context);
			}
			shown.put(entry.getString(key).replace(p, "@"), value.replace(p, "@"));
		}
		return shown;
	}

	static Map<String, String> shown(String p, JsonArray entries)
	{
		return shown(p, entries, "AlternateItemPhysicalId");
	}
}
