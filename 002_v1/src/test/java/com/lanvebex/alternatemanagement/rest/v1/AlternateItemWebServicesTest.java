/*
 * Tests the item endpoints of AlternateItemWebServices over HTTP, using call with bodies whose
 * "@X" ids stand for p + "X". Here p is the prefix that world, worldWithOthers or load give for
 * the test's data, and "" addresses fixed data such as WHEEL. Answers are reduced by shown, states
 * and fields to strings with p written back as "@", then compared. Some answers nest JSON texts as
 * string values, and these are parsed again with json.
 */
package com.lanvebex.alternatemanagement.rest.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;
import jakarta.json.JsonString;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/**
 * The endpoints of AlternateItemWebServices over HTTP, on the world of AlternateRestTestBase.
 */
class AlternateItemWebServicesTest extends AlternateRestTestBase
{
	/**
	 * Keeps only the AlternateItemInfo array of the getAlternateItems answer.
	 */
	private static JsonArray items(String p, String body) throws Exception
	{
		return call(p, "getAlternateItems", body).getJsonArray("AlternateItemInfo");
	}

	/** The stored qualification status of each reference, by its alternate item. */
	private static Map<String, String> states(String p, String... references) throws Exception
	{
		// The TreeMap sorts by alternate item, and equality with Map.of ignores order.
		Map<String, String> states = new TreeMap<>();
		// String.join builds the id list, so "@RA" and "@RC" give "['@RA','@RC']". Ids taken from
		// answers already carry p and pass through as they are.
		call(p, "getAlternateItemsInfo", "{'AlternateReferencePhysicalId':['" + String.join("','", references) + "']}").getJsonArray("AlternateItemInfo")
				.getValuesAs(JsonObject.class)
				.forEach(info -> states.put(info.getString("AlternateItemPhysicalId").replace(p, "@"), info.getString("AlternateQualificationStatus")));
		return states;
	}

	@Test
	void alternateItemsAreThoseApplicableToTheUsage() throws Exception
	{
		String p = worldWithOthers();
		// Without a usage, only the alternate applies; the substitutes need a parent or instance.
		assertEquals(Map.of("@A", "Alternate"), shown(p, items(p, "{'PrimaryItemPhysicalId':'@P'}")));
		assertEquals(Map.of("@A", "Alternate", "@B", "ReferenceSubstitute @PAR", "@C", "InstanceSubstitute @PAR @I1"),
				shown(p, items(p, "{'PrimaryItemPhysicalId':'@P','SubstituteInstancePhysicalId':['@I1']}")));
		JsonArray inParent = items(p, "{'PrimaryItemPhysicalId':'@P','SubstituteReferencePhysicalId':'@PAR'}");
		assertEquals(Map.of("@A", "Alternate", "@B", "ReferenceSubstitute @PAR"), shown(p, inParent));
		// getJsonObject(1) depends on the answer listing @A before @B. The parent context is shown
		// by its title, Parent.
		assertEquals("Sub B A Parent Yes", fields(p, inParent.getJsonObject(1), "Title", "revision", "ParentContextTitle", "Applicability"));
	}

	@Test
	void configurationsAreReadFromTheExpression() throws Exception
	{
		// The first %s is AlternateMgtWorkUnderChange and the second is
		// AlternateForbidParentRevision.
		String expression = "{'expressions':{'ENOXENGAltSubParameterization':{'AlternateMgtWorkUnderChange':'%s','AlternateForbidParentRevision':'%s'}}}";
		try
		{
			load(expression.formatted("True", "False"));
			// WorkUnderChange 'True' is answered as EnforceChangeRequired true.
			// IncludeAlternatesInSubsequentRevisions is false in both cases checked here.
			assertEquals(json("", "{'status':'success','IncludeAlternatesInSubsequentRevisions':false,'ForbidParentRevision':false,'EnforceChangeRequired':true}"),
					call("", "getUserSelectedPrimaryItemConfigurations", "{}"));
			// ForbidParentRevision follows the second value.
			load(expression.formatted("False", "True"));
			assertEquals(json("", "{'status':'success','IncludeAlternatesInSubsequentRevisions':false,'ForbidParentRevision':true,'EnforceChangeRequired':false}"),
					call("", "getUserSelectedPrimaryItemConfigurations", "{}"));
		}
		finally
		{
			// Runs in finally so later tests see 'False'/'False' even when an assertion above
			// fails.
			load(expression.formatted("False", "False"));
		}
	}

	@Test
	void userSelectedPrimaryItemInfoComesFromTheInstanceOrTheParent() throws Exception
	{
		// For the instance CITYBIKE.WHEEL, the answer gives its logical id INST-CITYWHEEL and its
		// parent CITYBIKE, and marks the parent as a configured product. No carry-over is asked.
		assertEquals(json("", "{'UserSelectedInstanceLogicalPhyIdList':['INST-CITYWHEEL'],'UserSelectedContextRevisionPhyIdList':['CITYBIKE'],"
				+ "'UserSelectedPrimaryItemRevisionPhyIdList':['WHEEL'],'UserSelectedContextConfiguredProduct':true,'CarryOverAlternate':false,'CarryOverSubstitute':false}"),
				call("", "getUserSelectedPrimaryItemInfo", "{'PrimaryItemPhysicalId':'WHEEL','SubstituteInstancePhysicalId':['CITYBIKE.WHEEL']}")
						.getJsonObject("AlternateItemInfo"));
		JsonObject inParent = call("", "getUserSelectedPrimaryItemInfo", "{'PrimaryItemPhysicalId':'WHEEL','SubstituteReferencePhysicalId':'BIKE-B'}")
				.getJsonObject("AlternateItemInfo");
		// With only a parent given, there are no instances and the parent itself is the context
		// revision; here it is not a configured product.
		assertEquals("[] [\"BIKE-B\"] false", inParent.get("UserSelectedInstanceLogicalPhyIdList") + " " + inParent.get("UserSelectedContextRevisionPhyIdList") + " "
				+ inParent.get("UserSelectedContextConfiguredProduct"));
	}

	@Test
	void contextItemsInfoGivesTitlesOfReferencesInstancesAndModels() throws Exception
	{
		// The answer maps each asked id to a value. References and instances get a JSON text of
		// titles, and models get their plain title.
		JsonObject info = call("", "getContextItemsInfo", "{'referenceIds':['BIKE-A'],'instanceIds':['BIKE-B.WHEEL'],'productsIds':['CITY-MODEL']}")
				.getJsonObject("AlternateItemInfo");
		assertEquals(json("", "{'ParentContextTitle':'Bike','ParentContextRevision':'A'}"), json("", info.getString("BIKE-A")));
		assertEquals(json("", "{'ParentContextTitle':'Bike','ParentContextRevision':'B','InstanceContextTitle':'Wheel.1'}"), json("", info.getString("BIKE-B.WHEEL")));
		assertEquals("City Bike 2027", info.getString("CITY-MODEL"));

		// titles with a quote and a backslash
		String p = load("{'objects':[%s,%s],'connections':[%s]}".formatted(item("@Q", "Bike \\\"Pro\\\" \\\\ 2", "RELEASED"), item("@W", "Wheel", "RELEASED"),
				instance("@Q.W", "@Q", "@W", "Wheel \\\"1\\\"")));
		// In the Java text, \\\" is \" in JSON and \\\\ is \\, so the stored titles hold a real
		// quote and backslash.
		info = call(p, "getContextItemsInfo", "{'referenceIds':['@Q'],'instanceIds':['@Q.W']}").getJsonObject("AlternateItemInfo");
		// The nested JSON texts parse back to the exact titles, so quotes and backslashes inside
		// them are escaped.
		assertEquals("Bike \"Pro\" \\ 2 A", fields(p, json(p, info.getString(p + "Q")).asJsonObject(), "ParentContextTitle", "ParentContextRevision"));
		assertEquals("Bike \"Pro\" \\ 2 Wheel \"1\"", fields(p, json(p, info.getString(p + "Q.W")).asJsonObject(), "ParentContextTitle", "InstanceContextTitle"));
	}

	@Test
	void alternateItemsInfoDescribesEachReference() throws Exception
	{
		String p = world();
		JsonArray info = call(p, "getAlternateItemsInfo", "{'AlternateReferencePhysicalId':['@RA','@RC']}").getJsonArray("AlternateItemInfo");
		// RA is a plain alternate, so its parent and instance titles are absent and show as "-".
		assertEquals("@RA Proposed Primary A Alt A RELEASED - -", fields(p, info.getJsonObject(0), "AlternateReferencePhysicalId", "AlternateQualificationStatus",
				"PrimaryItemTitle", "PrimaryItemRevision", "AlternateItemTitle", "AlternateItemCurrentState", "ParentContextTitle", "InstanceContextTitle"));
		// RC is an instance substitute, so it carries the parent's title and the instance's title,
		// P.1.
		assertEquals("@RC Qualified @P Sub C IN_WORK Parent P.1", fields(p, info.getJsonObject(1), "AlternateReferencePhysicalId", "AlternateQualificationStatus",
				"PrimaryItemPhysicalId", "AlternateItemTitle", "AlternateItemCurrentState", "ParentContextTitle", "InstanceContextTitle"));
	}

	@Test
	void alternateInfoNamesTheItemsThatHaveAlternates() throws Exception
	{
		String p = world();
		// Only @P has alternates as a primary, with value 1. @A, an alternate item only, and @N,
		// which has none, are left out.
		assertEquals(json(p, "{'@P':1}"), call(p, "getAlternateInfo", "{'referenceIds':['@P','@A','@N']}").getJsonObject("AlternateItemInfo"));
	}

	@Test
	void addStoresAnAlternateAndSubstitutesAndQualifiesAQualifiedOne() throws Exception
	{
		String p = world();
		// @N starts with no alternates. The parent @PAR2 of @C is not given in the request but is
		// answered from the instance @I3.
		JsonArray added = call(p, "addAlternateItems", "{'PrimaryItemPhysicalId':'@N','AlternateItemInfo':[{'AlternateItemPhysicalId':'@A'},"
				+ "{'AlternateItemPhysicalId':'@B','SubstituteReferencePhysicalId':'@PAR2'},"
				+ "{'AlternateItemPhysicalId':'@C','SubstituteInstancePhysicalId':'@I3','AlternateQualificationStatus':'Qualified'}]}").getJsonArray("AlternateItemInfo");
		assertEquals(Map.of("@A", "Alternate", "@B", "ReferenceSubstitute @PAR2", "@C", "InstanceSubstitute @PAR2 @I3"), shown(p, added));
		// Only @C, sent as Qualified, is stored Qualified; the others default to Proposed.
		assertEquals(Map.of("@A", "Proposed", "@B", "Proposed", "@C", "Qualified"), states(p, added.getValuesAs(JsonObject.class).stream()
				.map(entry -> entry.getString("AlternateReferencePhysicalId")).toArray(String[]::new)));
		assertEquals(Map.of("@A", "Alternate", "@B", "ReferenceSubstitute @PAR2", "@C", "InstanceSubstitute @PAR2 @I3"),
				shown(p, items(p, "{'PrimaryItemPhysicalId':'@N','SubstituteInstancePhysicalId':['@I3']}")));
	}

	@Test
	void modifyProposedForMovesAReferenceSubstituteToAnotherParentAndKeepsAnAlternateForAll() throws Exception
	{
		String p = world();
		// ProposeforReference with @PAR2 rebinds the reference substitute RB from @PAR to @PAR2.
		call(p, "modifyProposedFor", "{'PrimaryItemPhysicalId':'@P','Proposefor':'ProposeforReference','AlternateItemInfo':[{'AlternateReferencePhysicalId':'@RB',"
				+ "'AlternateItemPhysicalId':'@B','SubstituteReferencePhysicalId':'@PAR2'}]}");
		assertEquals(Map.of("@A", "Alternate", "@B", "ReferenceSubstitute @PAR2"), shown(p, items(p, "{'PrimaryItemPhysicalId':'@P','SubstituteReferencePhysicalId':'@PAR2'}")));
		// After the move, @PAR keeps only the alternate.
		assertEquals(Set.of("@A"), shown(p, items(p, "{'PrimaryItemPhysicalId':'@P','SubstituteReferencePhysicalId':'@PAR'}")).keySet());

		// ProposeforAll on RA keeps it an alternate that applies with no usage.
		call(p, "modifyProposedFor", "{'PrimaryItemPhysicalId':'@P','Proposefor':'ProposeforAll','AlternateItemInfo':[{'AlternateReferencePhysicalId':'@RA',"
				+ "'AlternateItemPhysicalId':'@A'}]}");
		assertEquals(Map.of("@A", "Alternate"), shown(p, items(p, "{'PrimaryItemPhysicalId':'@P'}")));
	}

	@Test
	void removeDeletesAProposedAlternate() throws Exception
	{
		String p = world();
		// RA is Proposed in world, so it can be removed; afterwards @P has nothing left.
		call(p, "removeAlternateItems", "{'PrimaryItemPhysicalId':'@P','AlternateItemInfo':[{'AlternateReferencePhysicalId':'@RA'}]}");
		assertEquals(Map.of(), shown(p, items(p, "{'PrimaryItemPhysicalId':'@P'}")));
	}

	@Test
	void approveQualifiesAProposedSubstitute() throws Exception
	{
		String p = world();
		// RB is Proposed, so approving it stores Qualified.
		call(p, "approveAlternateItems", "{'PrimaryItemPhysicalId':'@P','AlternateItemInfo':[{'AlternateReferencePhysicalId':'@RB'}]}");
		assertEquals(Map.of("@B", "Qualified"), states(p, "@RB"));
	}

	@Test
	void obsoleteMakesAQualifiedSubstituteObsolete() throws Exception
	{
		String p = world();
		// RC is Qualified, so it can be made obsolete.
		call(p, "obsoleteAlternateItems", "{'PrimaryItemPhysicalId':'@P','AlternateItemInfo':[{'AlternateReferencePhysicalId':'@RC'}]}");
		assertEquals(Map.of("@C", "Obsolete"), states(p, "@RC"));
	}

	@Test
	void smallCarryOverGivesTheDestinationRevisionTheSubstitutes() throws Exception
	{
		// @K is in the source @S and the destination @DST by instances of one logical id; @X substitutes
		// it on the instance in @S, @Y in @S as a whole
		String p = load("{'objects':[%s,%s,%s,%s,%s,%s,%s],'connections':[%s,%s,%s,%s],'paths':[%s,%s]}".formatted(item("@S", "Source", "RELEASED"),
				item("@DST", "Dest", "IN_WORK"), item("@K", "Kid", "RELEASED"), item("@X", "X", "RELEASED"), item("@Y", "Y", "RELEASED"),
				reference("@RK", "Qualified"), reference("@RR", "Proposed"), instance("@S.K", "@S", "@K", "K.1"),
				instance("@DST.K", "@DST", "@K", "K.1"), alternate("@RK", "@K", "@X"), alternate("@RR", "@K", "@Y"),
				path("@RK", "@S", "@S.K"), path("@RR", "@S")));
		// "No" means the carry-over ran within the request instead of in a background job.
		assertEquals("No", call(p, "carryOverAlternates", "{'sourceProductPhysicalId':'@S','destProductPhysicalId':'@DST'}").getString("isBackgroundJobCreated"));
		// After the carry-over, the instance substitute on @S.K is found on @DST.K, and the
		// reference substitute in @S is found on @DST.
		assertEquals(Map.of("@X", "InstanceSubstitute @DST @DST.K", "@Y", "ReferenceSubstitute @DST"),
				shown(p, items(p, "{'PrimaryItemPhysicalId':'@K','SubstituteInstancePhysicalId':['@DST.K']}")));
	}

	@Test
	void parentPointedReferencesAreThoseWithAContextInTheParent() throws Exception
	{
		String p = world();
		JsonObject pointed = call(p, "getParentPointedAlternateReferencePhyIds", "{'parentProductPhysicalId':'@PAR'}");
		// RB and RC are the references with a context in @PAR; RA has none. The ids keep their
		// prefix, so they are compared with p + name.
		assertEquals(Set.of(p + "RB", p + "RC"), Set.copyOf(pointed.getJsonArray("referenceIds").getValuesAs(JsonString::getString)));
		assertEquals(true, pointed.getBoolean("AlternateCarryOverRunninginBackground"));
		// @PAR2 has no pointing reference, giving an empty list and a false flag.
		assertEquals(json(p, "{'status':'success','referenceIds':[],'AlternateCarryOverRunninginBackground':false}"),
				call(p, "getParentPointedAlternateReferencePhyIds", "{'parentProductPhysicalId':'@PAR2'}"));
	}

	@Test
	void anItemAsItsOwnAlternateIsAnErrorAnswer() throws Exception
	{
		String p = world();
		// post is used instead of call to see the HTTP status, so the ids are prefixed by hand.
		Answer answer = post("addAlternateItems", "{'PrimaryItemPhysicalId':'@P','AlternateItemInfo':[{'AlternateItemPhysicalId':'@P'}]}".replace("@", p));
		// The refusal comes back as status 500 with a JSON body holding status "error" and the
		// exception's message.
		assertEquals(500, answer.status());
		assertEquals(json(p, "{'status':'error','message':'An item cannot be an alternate of itself.'}"), answer.json());
	}

	/** The values of the keys ("-" when absent), with the prefix shown as "@". */
	private static String fields(String p, JsonObject entry, String... keys)
	{
		// p must not be empty, since replacing an empty string would put "@" between every
		// character. getString(key, "-") fills absent keys.
		StringBuilder values = new StringBuilder();
		for (String key : keys)
		{
			values.append(values.length() == 0 ? "" : " ").append(entry.getString(key, "-"));
		}
		return values.toString().replace(p, "@");
	}
}
