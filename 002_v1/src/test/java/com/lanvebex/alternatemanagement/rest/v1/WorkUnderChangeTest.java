/*
 * Each test loads its own data through items(), whose ids get a fresh prefix, so tests do not see
 * each other's objects. It then posts to an endpoint with the change action CA in the
 * X-Change-Action header and reads back, through LWCServices, the facts filtered by that change
 * action's id. workUnderChange() writes a parameterization into the store that all tests share.
 * The only test that sets it to required therefore resets it in a finally block; left at "True",
 * the later posts without the header could be refused.
 */
package com.lanvebex.alternatemanagement.rest.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvebex.i3dx.lwc.LWCServices;

import jakarta.json.Json;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

/**
 * Work under change through the endpoints: the change the user works under (header X-Change-Action)
 * gets the user facts of the operations, and obsolete is proposed on it instead of being done.
 */
class WorkUnderChangeTest extends RestTestBase
{
	private static final String	CHANGE	= "X-Change-Action";

	/**
	 * Loads a primary item P, an alternate item A, a parent Q of P, a change action CA and, unless
	 * the state is null, an alternate reference R of A for P in that state; returns the prefix.
	 */
	private static String items(String referenceState)
	{
		// The leading comma lets this text be appended after the change action in the objects
		// list; with a null state it is empty, so addAlternateItems starts from a primary with no
		// alternate.
		String reference = referenceState == null ? "" : ",{'id':'@R','type':'Alternate Reference','name':'@R','revision':'A','policy':'Alternate Reference','current':'"
				+ referenceState + "','attributes':{'V_Name':'Interchangeability for P'}}";
		// Alternate Of runs from R to the primary P and Alternate Item from R to A, the pair the
		// endpoints read as one alternate of P.
		String connections = referenceState == null ? "" : ",{'id':'@R.OF','type':'Alternate Of','from':'@R','to':'@P'},{'id':'@R.ITEM','type':'Alternate Item','from':'@R','to':'@A'}";
		// load replaces each "@" with its own prefix, so "@P" becomes p + "P", which is how the
		// tests build the ids they post.
		return load("{'objects':[" + item("@P") + "," + item("@A") + "," + item("@Q")
				+ ",{'id':'@CA','type':'Change Action','name':'@CA','revision':'-','policy':'Change Action','current':'In Work'}" + reference
				+ "],'connections':[{'id':'@Q.P','type':'VPMInstance','from':'@Q','to':'@P','attributes':{'PLMInstance.PLM_ExternalID':'P.1'}}" + connections + "]}");
	}

	private static String item(String id)
	{
		return "{'id':'" + id + "','type':'VPMReference','name':'" + id + "','revision':'A','policy':'VPLM_SMB_Definition','current':'IN_WORK','attributes':{'PLMEntity.V_Name':'"
				+ id + "'}}";
	}

	/** The operations of the user facts recorded on the change, oldest first. */
	private static List<String> operations(String changeAction)
	{
		// Each description is parsed as a JSON object and its Operation taken; the list keeps the
		// order of getUserfacts, so the assertions check order as well as content.
		return LWCServices.getUserfacts(changeAction).stream().map(fact -> Json.createReader(new StringReader(fact.description)).readObject().getString("Operation"))
				.toList();
	}

	private static String references(String p)
	{
		// The fragment leaves the first AlternateItemInfo entry open; callers close it with "}]}"
		// or first add fields to that entry, as modifyProposedFor does.
		return "'PrimaryItemPhysicalId':'" + p + "P','AlternateItemInfo':[{'AlternateReferencePhysicalId':'" + p + "R','AlternateItemPhysicalId':'" + p + "A'";
	}

	private static void workUnderChange(String required)
	{
		// "True" makes a change action required for the operation checked below; "False" turns the
		// requirement off again.
		load("{'expressions':{'ENOXENGAltSubParameterization':{'AlternateMgtWorkUnderChange':'" + required + "','AlternateForbidParentRevision':'False'}}}");
	}

	@Test
	void addUnderChangeRecordsFactsOfBothConnections() throws Exception
	{
		String p = items(null);
		Answer answer = post("addAlternateItems", "{'PrimaryItemPhysicalId':'" + p + "P','AlternateItemInfo':[{'AlternateItemPhysicalId':'" + p + "A'}]}", CHANGE, p + "CA");
		assertEquals(200, answer.status(), answer.json().toString());
		assertEquals(p + "CA", answer.json().getJsonArray("AlternateItemInfo").getJsonObject(0).getString("WorkUnderChangeActionPhyId"));
		assertEquals(List.of("ALTERNATEOF", "ALTERNATEITEM"), operations(p + "CA"));
		List<LWCServices.Userfact> facts = LWCServices.getUserfacts(p + "CA");
		// The first fact's event is an instance of P and the second's of A, the targets of the
		// Alternate Of and Alternate Item connections.
		assertEquals(p + "P", facts.get(0).events.get(0).instanceOf);
		assertEquals(p + "A", facts.get(1).events.get(0).instanceOf);
	}

	@Test
	void obsoleteUnderChangeProposesItOnTheChange() throws Exception
	{
		String p = items("Qualified");
		Answer answer = post("obsoleteAlternateItems", "{" + references(p) + "}]}", CHANGE, p + "CA");
		assertEquals(200, answer.status(), answer.json().toString());
		JsonObject alternate = post("getAlternateItems", "{'PrimaryItemPhysicalId':'" + p + "P'}").json().getJsonArray("AlternateItemInfo").getJsonObject(0);
		// The status stays Qualified because the obsolete is only proposed on CA, which the
		// response then reports.
		assertEquals("Qualified", alternate.getString("AlternateQualificationStatus"));
		assertEquals(p + "CA", alternate.getString("WorkUnderChangeActionPhyId"));
	}

	@Test
	void obsoleteWithoutChangeIsRefusedWhenEnforced() throws Exception
	{
		String p = items("Qualified");
		workUnderChange("True");
		try
		{
			Answer answer = post("obsoleteAlternateItems", "{" + references(p) + "}]}");
			assertEquals(500, answer.status());
			assertEquals(ResourceBundle.getBundle("XEngineerStringResource").getString("AltSubManagment.AlternateOrSubstitute.Validation.SelectWorkUnderChange"),
					answer.json().getString("message"));
		}
		finally
		{
			workUnderChange("False");
		}
	}

	@Test
	void removeUnderChangeRecordsDeletion() throws Exception
	{
		String p = items("Proposed");
		// A Proposed reference is used here, and the single fact recorded for the removal names R
		// itself.
		Answer answer = post("removeAlternateItems", "{" + references(p) + "}]}", CHANGE, p + "CA");
		assertEquals(200, answer.status(), answer.json().toString());
		assertEquals(List.of("DELALTREF"), operations(p + "CA"));
		assertEquals(p + "R", LWCServices.getUserfacts(p + "CA").get(0).events.get(0).physicalId);
	}

	@Test
	void modifyProposedForUnderChangeRecordsSetAndUnset() throws Exception
	{
		String p = items("Proposed");
		Answer answer = post("modifyProposedFor", "{'Proposefor':'ProposeforReference'," + references(p) + ",'SubstituteReferencePhysicalId':'" + p + "Q'}]}", CHANGE,
				p + "CA");
		assertEquals(200, answer.status(), answer.json().toString());
		assertEquals(List.of("SETALTCONTEXT", "SETALTCONTEXT"), operations(p + "CA"));
		// Facts accumulate on the same change action, so the two unsets follow the two sets from
		// the first call.
		answer = post("modifyProposedFor", "{'Proposefor':'ProposeforAll'," + references(p) + "}]}", CHANGE, p + "CA");
		assertEquals(200, answer.status(), answer.json().toString());
		assertEquals(List.of("SETALTCONTEXT", "SETALTCONTEXT", "UNSETALTCONTEXT", "UNSETALTCONTEXT"), operations(p + "CA"));
	}
}
