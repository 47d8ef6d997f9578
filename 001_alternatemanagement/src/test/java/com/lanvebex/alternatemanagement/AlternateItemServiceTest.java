/*
 * Tests the alternate item service through AlternateTestBase. Each test loads its own data and
 * runs each service call inside tx, so a call commits on success or aborts and rethrows like a web
 * service. The JsonArray answers are reduced by shown and references to sorted maps keyed by
 * alternate item, with the test's prefix turned back into "@". Refusals are compared by the exact
 * message of the AlternateFrameworkException that refusal catches.
 */
package com.lanvebex.alternatemanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvebex.alternatemanagement.serviceprovider.AlternateServiceProvider;
import com.lanvebex.alternatemanagement.services.IAlternateItemService;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import matrix.db.Context;

import org.junit.jupiter.api.Test;

/**
 * The alternate item service as the web services call it: add, getItems and the state changes of
 * alternate references, on a stand-in context over data of each test.
 */
class AlternateItemServiceTest extends AlternateTestBase
{
	/** One of remove, approve or obsolete. */
	interface Operation
	{
		/**
		 * Matches the signature of IAlternateItemService's remove, approve and obsolete, so a
		 * method reference such as IAlternateItemService::approve can be handed to on; on passes
		 * the int result straight back.
		 */
		int run(IAlternateItemService service, Context context, JsonObject input, Hashtable<String, Object> options) throws Exception;
	}

	private static final String[]	KEYS	= { "Operation", "AlternateQualificationStatus", "Applicability", "ParentContextPhysicalid",
			"InstanceContextPhysicalid", "ConfigContextPhysicalId" };

	private JsonArray add(String input) throws Exception
	{
		// The options are an empty Hashtable. A refused add aborts the transaction in tx and its
		// exception reaches refusal unchanged.
		return tx(() -> AlternateServiceProvider.getAlternateItemService(ctx).add(ctx, json(input), new Hashtable<>()));
	}

	private int on(Operation operation, String referenceId) throws Exception
	{
		// The request names the primary @P and a single reference, so each operation acts on
		// exactly one alternate reference. referenceId comes unstripped from references, as the
		// service answered it.
		return tx(() -> operation.run(AlternateServiceProvider.getAlternateItemService(ctx), ctx,
				json("{'PrimaryItemPhysicalId':'@P','AlternateItemInfo':[{'AlternateReferencePhysicalId':'" + referenceId + "'}]}"), new Hashtable<>()));
	}

	/** The entries by alternate item ("@A"), each shown as the values of KEYS ("-" when absent). */
	private Map<String, String> shown(JsonArray entries)
	{
		// The TreeMap keeps keys sorted, and equality with Map.of ignores order. A second entry
		// for the same alternate item would overwrite the first.
		Map<String, String> shown = new TreeMap<>();
		for (JsonObject entry : entries.getValuesAs(JsonObject.class))
		{
			StringBuilder values = new StringBuilder();
			for (String key : KEYS)
			{
				// A space goes only between values. getString throws if a key holds something
				// other than a JSON string.
				values.append(values.length() == 0 ? "" : " ").append(entry.containsKey(key) ? entry.getString(key) : "-");
			}
			// Both the key and the values are stripped, so context ids such as the parent's come
			// out as "@PAR".
			shown.put(strip(entry.getString("AlternateItemPhysicalId")), strip(values.toString()));
		}
		return shown;
	}

	private Map<String, String> references(JsonArray entries)
	{
		// The reference ids keep their prefix because on sends them back to the service.
		Map<String, String> references = new TreeMap<>();
		entries.getValuesAs(JsonObject.class)
				.forEach(entry -> references.put(strip(entry.getString("AlternateItemPhysicalId")), entry.getString("AlternateReferencePhysicalId")));
		return references;
	}

	@Test
	void addsAnAlternateAndSubstitutesAndGivesThoseApplicableToTheUsage() throws Exception
	{
		// The Operation follows from the usage given. No usage gives Alternate, a
		// SubstituteReferencePhysicalId gives ReferenceSubstitute, and a
		// SubstituteInstancePhysicalId gives InstanceSubstitute, with the parent @PAR filled in
		// from the instance @I1. The status is Proposed unless one is passed.
		assertEquals(Map.of("@A", "Alternate Proposed Yes - - -", "@B", "ReferenceSubstitute Proposed Yes @PAR - -", "@C",
				"InstanceSubstitute Qualified Yes @PAR @I1 -"),
				shown(add("{'PrimaryItemPhysicalId':'@P','AlternateItemInfo':[{'AlternateItemPhysicalId':'@A'},"
						+ "{'AlternateItemPhysicalId':'@B','SubstituteReferencePhysicalId':'@PAR'},"
						+ "{'AlternateItemPhysicalId':'@C','SubstituteInstancePhysicalId':'@I1','AlternateQualificationStatus':'Qualified'}]}")));

		// without a usage, only the alternate
		assertEquals(Set.of("@A"), shown(items("P", "")).keySet());
		// by instance: the instance substitute only on its own instance
		assertEquals(Map.of("@A", "Alternate Proposed Yes - - -", "@B", "ReferenceSubstitute Proposed Yes @PAR - -", "@C",
				"InstanceSubstitute Qualified Yes @PAR @I1 -"), shown(items("P", ",'SubstituteInstancePhysicalId':['@I1']")));
		// @I2 is @P's other instance in @PAR. The reference substitute for @PAR still applies
		// there, but the instance substitute bound to @I1 does not.
		assertEquals(Set.of("@A", "@B"), shown(items("P", ",'SubstituteInstancePhysicalId':['@I2']")).keySet());
		// by parent: the reference substitute only in its own parent
		assertEquals(Map.of("@A", "Alternate Proposed Yes - - -", "@B", "ReferenceSubstitute Proposed Yes @PAR - -"),
				shown(items("P", ",'SubstituteReferencePhysicalId':'@PAR'")));
		// @PAR2 has no instance of @P, so only the alternate, which has no usage, is left.
		assertEquals(Set.of("@A"), shown(items("P", ",'SubstituteReferencePhysicalId':'@PAR2'")).keySet());
	}

	@Test
	void aSubstituteForAModelAppliesOnlyToThatModel() throws Exception
	{
		// The request's ModelPhysicalId is answered as the entry's ConfigContextPhysicalId, the
		// last column.
		assertEquals(Map.of("@A", "ReferenceSubstitute Proposed Yes @PAR - @M"), shown(add(
				"{'PrimaryItemPhysicalId':'@P','ModelPhysicalId':'@M','AlternateItemInfo':[{'AlternateItemPhysicalId':'@A','SubstituteReferencePhysicalId':'@PAR'}]}")));

		assertEquals(Map.of("@A", "ReferenceSubstitute Proposed Yes @PAR - @M"),
				shown(items("P", ",'SubstituteReferencePhysicalId':'@PAR','ModelPhysicalId':'@M'")));
		// With another model, nothing applies, since @A is the only entry and it is bound to @M.
		assertEquals(Map.of(), shown(items("P", ",'SubstituteReferencePhysicalId':'@PAR','ModelPhysicalId':'@M2'")));
		// IncludeOtherContext 'True' brings the entry back, with Applicability "No" to mark that
		// it falls outside the asked usage.
		assertEquals(Map.of("@A", "ReferenceSubstitute Proposed No @PAR - @M"),
				shown(items("P", ",'SubstituteReferencePhysicalId':'@PAR','ModelPhysicalId':'@M2','IncludeOtherContext':'True'")));
	}

	@Test
	void refusesAnAddThatBreaksARule() throws Exception
	{
		// Seeds @A as Proposed and @B as Qualified for @P. The duplicate checks below then have
		// something to collide with, and each refused call aborts so this seed stays as it is.
		add("{'PrimaryItemPhysicalId':'@P','AlternateItemInfo':[{'AlternateItemPhysicalId':'@A'},"
				+ "{'AlternateItemPhysicalId':'@B','AlternateQualificationStatus':'Qualified'}]}");

		assertEquals("An item cannot be an alternate of itself.",
				refusal(() -> add("{'PrimaryItemPhysicalId':'@P','AlternateItemInfo':[{'AlternateItemPhysicalId':'@P'}]}")));
		// @C appears twice in one request with different usages; the request is refused even
		// though @C is not yet stored.
		assertEquals("Same Alternate Item passed more than once with different usages !!", refusal(() -> add(
				"{'PrimaryItemPhysicalId':'@P','AlternateItemInfo':[{'AlternateItemPhysicalId':'@C'},{'AlternateItemPhysicalId':'@C','SubstituteReferencePhysicalId':'@PAR'}]}")));
		// Items are named by V_Name and revision, so @A ("Wheel Alu", revision A) shows as "Wheel
		// Alu A".
		assertEquals("Wheel Alu A is already proposed as an alternate of Wheel A.",
				refusal(() -> add("{'PrimaryItemPhysicalId':'@P','AlternateItemInfo':[{'AlternateItemPhysicalId':'@A'}]}")));
		assertEquals("Wheel Carbon B is already qualified as an alternate of Wheel A.",
				refusal(() -> add("{'PrimaryItemPhysicalId':'@P','AlternateItemInfo':[{'AlternateItemPhysicalId':'@B'}]}")));
		// @PAR2 (Trike) has no instance of @P, so it cannot hold a reference substitute of @P.
		assertEquals("Wheel A is not a child of Trike A.", refusal(() -> add(
				"{'PrimaryItemPhysicalId':'@P','AlternateItemInfo':[{'AlternateItemPhysicalId':'@C','SubstituteReferencePhysicalId':'@PAR2'}]}")));
		// @Q is reserved by Tester while the context runs as Designer.
		assertEquals("Bell A is reserved by Tester.",
				refusal(() -> add("{'PrimaryItemPhysicalId':'@Q','AlternateItemInfo':[{'AlternateItemPhysicalId':'@A'}]}")));
	}

	@Test
	void aForbiddenParentRevisionLetsSubstitutesInOnlyInReleasedParents() throws Exception
	{
		// Switches AlternateForbidParentRevision to 'True'. ITEMS sets it back to 'False' when it
		// is loaded before each test.
		load("{'expressions':{'ENOXENGAltSubParameterization':{'AlternateMgtWorkUnderChange':'False','AlternateForbidParentRevision':'True'}}}");

		// @PAR2 is IN_WORK, so with parent revisions forbidden it cannot take a substitute.
		assertEquals("The parent is not released: with parent revisions forbidden, substitutes are added in released parents only.", refusal(() -> add(
				"{'PrimaryItemPhysicalId':'@P','AlternateItemInfo':[{'AlternateItemPhysicalId':'@C','SubstituteReferencePhysicalId':'@PAR2'}]}")));
		// @PAR is RELEASED and a parent of @P, so the same add goes through.
		assertEquals(Map.of("@C", "ReferenceSubstitute Proposed Yes @PAR - -"), shown(add(
				"{'PrimaryItemPhysicalId':'@P','AlternateItemInfo':[{'AlternateItemPhysicalId':'@C','SubstituteReferencePhysicalId':'@PAR'}]}")));
	}

	@Test
	void removesApprovesAndObsoletesOnlyFromTheRightState() throws Exception
	{
		Map<String, String> reference = references(add("{'PrimaryItemPhysicalId':'@P','AlternateItemInfo':[{'AlternateItemPhysicalId':'@A'},"
				+ "{'AlternateItemPhysicalId':'@B','AlternateQualificationStatus':'Qualified'},{'AlternateItemPhysicalId':'@C'}]}"));

		// remove and approve need a Proposed reference, and @B was added Qualified.
		assertEquals("Only a proposed alternate can be removed: Wheel Carbon B is not proposed.",
				refusal(() -> on(IAlternateItemService::remove, reference.get("@B"))));
		assertEquals("Only a proposed alternate can be qualified: Wheel Carbon B is not proposed.",
				refusal(() -> on(IAlternateItemService::approve, reference.get("@B"))));
		// obsolete needs a Qualified reference, and @A is still Proposed.
		assertEquals("Only a qualified alternate can be made obsolete: Wheel Alu A is not qualified.",
				refusal(() -> on(IAlternateItemService::obsolete, reference.get("@A"))));

		// These three calls succeed from the seeded states. Approving @A makes it Qualified, @B
		// goes from Qualified to Obsolete, and @C, being Proposed, is deleted, so it is missing
		// from the final map.
		on(IAlternateItemService::approve, reference.get("@A"));
		on(IAlternateItemService::obsolete, reference.get("@B"));
		on(IAlternateItemService::remove, reference.get("@C"));
		assertEquals(Map.of("@A", "Alternate Qualified Yes - - -", "@B", "Alternate Obsolete Yes - - -"), shown(items("P", "")));
	}
}
