/*
 * Tests the endpoints of AlternateManagementWebServices over HTTP, with the same world, call and
 * shown helpers as the item endpoint tests. getAlternateInfoEngineeringItems also reaches an index
 * at root3DSpaceUrl. One test points that URL at a local com.sun HttpServer standing in as the
 * index, to record the cookies it receives. engineeringItems sorts the status arrays so that
 * answers whose order is not fixed can be compared exactly.
 */
package com.lanvebex.alternatemanagement.rest.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonString;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/**
 * The endpoints of AlternateManagementWebServices over HTTP, on the world of AlternateRestTestBase.
 */
class AlternateManagementWebServicesTest extends AlternateRestTestBase
{
	/**
	 * The key whose array engineeringItems sorts.
	 */
	private static final String	STATUS	= "AlternateQualificationStatus";

	private static JsonArray alternates(String p, String body) throws Exception
	{
		return call(p, "getAlternateForEngineeringItem", body).getJsonArray("AlternateItemInfo");
	}

	@Test
	void alternatesForEngineeringItemAreAllOrThoseOfTheParentOrInstance() throws Exception
	{
		String p = worldWithOthers();
		// Without a usage, this endpoint gives the alternate and every substitute of @P across
		// both parents and instances.
		assertEquals(Map.of("@A", "Alternate", "@B", "ReferenceSubstitute @PAR", "@C", "InstanceSubstitute @PAR @I1", "@D", "ReferenceSubstitute @PAR2", "@E",
				"InstanceSubstitute @PAR2 @I2"), shown(p, alternates(p, "{'PrimaryItemPhysicalId':'@P'}")));
		JsonArray inParent = alternates(p, "{'PrimaryItemPhysicalId':'@P','SubstituteReferencePhysicalId':'@PAR'}");
		assertEquals(Map.of("@A", "Alternate", "@B", "ReferenceSubstitute @PAR"), shown(p, inParent));
		// The full entry of @B. WorkUnderChangeActionPhyId is empty since no change action is set,
		// and the parent's logical id equals its physical id in this data.
		assertEquals(json(p, "{'AlternateQualificationStatus':'Proposed','AlternateItemPhysicalId':'@B','PrimaryItemPhysicalId':'@P','WorkUnderChangeActionPhyId':'',"
				+ "'ParentContextPhysicalid':'@PAR','ParentContextLogicalid':'@PAR','Operation':'ReferenceSubstitute','AlternateReferencePhysicalId':'@RB',"
				+ "'AlternateReferenceTitle':'Interchangeability','Icon_Name':'iconSmallVPMReference.png','Thumbnail_2d_Name':'iconLargeVPMReference.png'}"),
				inParent.getJsonObject(1));
		// This endpoint takes the instance as InstancePhysicalId.
		assertEquals(Map.of("@A", "Alternate", "@B", "ReferenceSubstitute @PAR", "@C", "InstanceSubstitute @PAR @I1"),
				shown(p, alternates(p, "{'PrimaryItemPhysicalId':'@P','InstancePhysicalId':['@I1']}")));
	}

	@Test
	void primaryItemsOfAnAlternateItemAreThoseItSubstitutes() throws Exception
	{
		String p = world();
		// The extra argument keys shown by PrimaryItemPhysicalId, since the entries describe
		// primaries of @C.
		assertEquals(Map.of("@P", "InstanceSubstitute @PAR @I1"),
				shown(p, call(p, "getPrimaryItemsForAlternateItem", "{'AlternateItemPhysicalId':'@C'}").getJsonArray("PrimaryItemInfo"), "PrimaryItemPhysicalId"));
	}

	@Test
	void alternateDefinedForEngineeringItemFlagsTheKindsApplicableToTheInstance() throws Exception
	{
		String p = worldWithOthers();
		// The instance @I1 appears as its own key, flagged because @C substitutes @P on it. @N,
		// with nothing defined, gets only its id.
		assertEquals(json(p, "[{'PrimaryItemPhysicalId':'@P','Alternate':'True','ReferenceSubstitute':'True','@I1':'True'},{'PrimaryItemPhysicalId':'@N'}]"),
				call(p, "isAlternateDefinedForEngineeringItem", "{'referenceObjectsInfo':[{'PrimaryItemPhysicalId':'@P','SubstituteInstancePhysicalId':['@I1']},"
						+ "{'PrimaryItemPhysicalId':'@N'}]}").getJsonArray("isAlternateDefinedForEngineeringItem"));
	}

	/**
	 * The answer of getAlternateInfoEngineeringItems for the request's items, filter and headers, each
	 * entry's qualification statuses sorted (the answer gives them in no particular order).
	 */
	private static JsonObject engineeringItems(String p, String filter, String... headers) throws Exception
	{
		JsonObjectBuilder sorted = Json.createObjectBuilder();
		// root3DSpaceUrl points the service at port. The trailing arguments are header name and
		// value pairs.
		call(p, "getAlternateInfoEngineeringItems?root3DSpaceUrl=http://localhost:" + port, "{'referenceObjectsInfo':[{'PrimaryItemPhysicalId':'@P'},"
				+ "{'PrimaryItemPhysicalId':'@N'}]" + filter + "}", headers).getJsonObject("isAlternateDefinedForEngineeringItem")
				.forEach((item, value) ->
				{
					JsonObject entry = value.asJsonObject();
					// Entries without the status key, such as '@N':{}, are kept as they are. The
					// TreeSet sorts the statuses and would drop repeats.
					sorted.add(item, entry.containsKey(STATUS) ? Json.createObjectBuilder(entry)
							.add(STATUS, Json.createArrayBuilder(new TreeSet<>(entry.getJsonArray(STATUS).getValuesAs(JsonString::getString)))).build() : entry);
				});
		return sorted.build();
	}

	@Test
	void alternateInfoOfEngineeringItemsComesFromTheIndexFilteredByQualification() throws Exception
	{
		String p = world();
		// With a security token, @P is flagged for each kind, with all statuses and the parent and
		// instance ids of its contexts. Without a token, filtered on Qualified, only the qualified
		// instance substitute RC remains.
		assertEquals(json(p, "{'@P':{'Alternate':'True','ReferenceSubstitute':'True','InstanceSubstitute':'True','AlternateQualificationStatus':['Proposed','Qualified'],"
				+ "'referenceIds':['@PAR'],'instanceIds':['@I1']},'@N':{}}"), engineeringItems(p, "", "securitytoken", "token"));
		// without a security token
		assertEquals(json(p, "{'@P':{'InstanceSubstitute':'True','AlternateQualificationStatus':['Qualified'],'instanceIds':['@I1']},'@N':{}}"),
				engineeringItems(p, ",'AlternateQualificationFilterStatus':['Qualified']"));
	}

	@Test
	void theIndexIsSentTheRequestsCookiesAndTheSessionAsCookiesOfTheirOwn() throws Exception
	{
		// an index that records the cookies it is sent and finds nothing
		List<String> cookies = new ArrayList<>();
		// Port 0 lets the system pick a free port.
		HttpServer index = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// Every navigate request is answered with an empty result, so only the request's Cookie
		// header matters.
		index.createContext("/cvservlet/navigate", exchange ->
		{
			cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
			byte[] answer = "{\"result\":[]}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		index.start();
		try
		{
			call("", "getAlternateInfoEngineeringItems?root3DSpaceUrl=http://localhost:" + index.getAddress().getPort(),
					"{'referenceObjectsInfo':[{'PrimaryItemPhysicalId':'WHEEL'}]}", "securitytoken", "token", "Cookie", "theme=dark");
			// The forwarded header keeps the caller's cookie and then adds a JSESSIONID, each
			// followed by ";".
			assertTrue(cookies.get(0).matches("theme=dark;JSESSIONID=\\w+;"), cookies.get(0));
		}
		finally
		{
			// Stopped in finally so the server is released even when the assertion fails.
			index.stop(0);
		}
	}

	@Test
	void addAlternateAndSubstituteItemsStoresThemForEachPrimary() throws Exception
	{
		String p = world();
		// Two primaries are handled in one request, @N with a new alternate and @P with a
		// substitute in @PAR2, and the answer is only a status.
		assertEquals(json(p, "{'status':'success'}"), call(p, "addAlternateAndSubstituteItems", "{'referenceObjectsInfo':["
				+ "{'PrimaryItemPhysicalId':'@N','AlternateItemInfo':[{'AlternateItemPhysicalId':'@A'}]},"
				+ "{'PrimaryItemPhysicalId':'@P','AlternateItemInfo':[{'AlternateItemPhysicalId':'@D','SubstituteReferencePhysicalId':'@PAR2'}]}]}"));
		assertEquals(Map.of("@A", "Alternate"), shown(p, alternates(p, "{'PrimaryItemPhysicalId':'@N'}")));
		assertEquals(Map.of("@A", "Alternate", "@D", "ReferenceSubstitute @PAR2"),
				shown(p, alternates(p, "{'PrimaryItemPhysicalId':'@P','SubstituteReferencePhysicalId':'@PAR2'}")));
	}
}
