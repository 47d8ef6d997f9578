/*
 * Tests the entry points the platform calls directly, outside the web services: EKL completion,
 * change ordering, deleting all alternates, release validation and user facts under a change
 * action. Each test loads its references with the base's reference helper, calls one entry point
 * with the test's context and prefixed ids, and compares the result after strip or against ids.
 */
package com.lanvebex.alternatemanagement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.lanvebex.alternatemanagement.content.datastorage.AlternateItemWUCService;
import com.lanvebex.alternatemanagement.content.extensions.AlternateChangeModelerOpennessImpl;
import com.lanvebex.alternatemanagement.content.extensions.AlternateExtensionServiceProvider;
import com.lanvebex.alternatemanagement.dataexchange.impl.AlternateCompletionForEKL;
import com.lanvebex.alternatemanagement.serviceprovider.AlternateServiceProvider;
import com.lanvebex.alternatemanagement.services.IAlternateExtension;
import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.i3dx.lwc.LWCServices;

import jakarta.json.JsonObject;

import java.util.Hashtable;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.util.StringList;

import org.junit.jupiter.api.Test;

/**
 * The entry points the platform calls, over alternate references loaded by each test: @RS a
 * substitute of @P by @C in the instance @I1 of @PAR, @RA a qualified alternate of @P by @A.
 */
class AlternatePlatformEntryPointsTest extends AlternateTestBase
{
	private void loadReferences()
	{
		// The path lists the parent @PAR and then the instance @I1, which makes RS an instance
		// substitute. RA, with no path, is a plain alternate.
		reference("RS", "P", "C", "Proposed", "PAR", "I1");
		reference("RA", "P", "A", "Qualified");
	}

	private List<String> alternateReferences(String primary) throws Exception
	{
		// Keeps the reference ids in the order getItems answers them.
		return items(primary, "").getValuesAs(JsonObject.class).stream().map(entry -> strip(entry.getString("AlternateReferencePhysicalId"))).toList();
	}

	@Test
	void completionForEklGivesTheIdsAroundTheAlternatesOfAPrimary() throws Exception
	{
		loadReferences();
		// For each reference, the completion gives its two connections (".OF", ".ITEM"), the
		// reference and its alternate item, plus for RS the parent and instance of its path. The
		// primary P is not included. Both sides are sorted, because ids sorts and the answer's
		// order is not fixed.
		assertEquals(ids("RS.OF RS.ITEM RS C PAR I1 RA.OF RA.ITEM RA A"),
				new AlternateCompletionForEKL().main(ctx, List.of(id("P")), List.of()).stream().sorted().toList());
	}

	@Test
	void changeOrdersASubstituteByItsParentAndAnAlternateByNothing() throws Exception
	{
		loadReferences();
		AlternateChangeModelerOpennessImpl openness = new AlternateChangeModelerOpennessImpl();
		// The StringList decides which values each returned object carries.
		List<BusinessObjectWithSelect> order = openness.getOrderFromObject(ctx, id("RS"),
				new StringList(new String[] { "physicalid", "attribute[PLMEntity.V_Name]" }));
		// RS is ordered by exactly one object, its parent @PAR (Bike).
		assertEquals(1, order.size());
		assertEquals("@PAR Bike", strip(order.get(0).getSelectData("physicalid") + " " + order.get(0).getSelectData("attribute[PLMEntity.V_Name]")));
		// For a reference with no context the answer is null, not an empty list.
		assertNull(openness.getOrderFromObject(ctx, id("RA"), new StringList("physicalid")));
	}

	@Test
	void deletingAllAlternatesOfAnItemRemovesItsReferencesOnBothSides() throws Exception
	{
		reference("R1", "A", "C", "Proposed");
		reference("R2", "P", "A", "Qualified");
		reference("R3", "P", "C", "Proposed");
		// A is the primary of R1 and the alternate item of R2. Deleting its alternates removes
		// both of those, leaving only R3 under P.
		tx(() -> AlternateServiceProvider.getAlternateItemService(ctx).deleteAllAlternates(ctx, id("A"), new Hashtable<>()));
		assertEquals(List.of(), alternateReferences("A"));
		assertEquals(List.of("@R3"), alternateReferences("P"));
	}

	@Test
	void releaseNeedsPrimaryAlternateAndParentReleased() throws Exception
	{
		loadReferences();
		reference("RB", "P", "B", "Proposed");
		reference("RT", "P", "A", "Proposed", "PAR2");
		reference("RQ", "Q", "A", "Proposed");
		// The extension is obtained for @P, but it validates references of other primaries too,
		// such as RQ of Q.
		IAlternateExtension extension = AlternateExtensionServiceProvider.getAlternateExtensionService(ctx, id("P"));
		// In RS, primary P, alternate C and parent PAR are all RELEASED, so validation returns 0.
		// The refusals below each come from one IN_WORK item: the alternate B, the parent PAR2,
		// and the primary Q.
		assertEquals(0, extension.validateRelease(ctx, new BusinessObject(id("RS")), null));
		assertEquals("Wheel Carbon B is not released.", refusal(() -> extension.validateRelease(ctx, new BusinessObject(id("RB")), null)));
		assertEquals("Trike A is not released.", refusal(() -> extension.validateRelease(ctx, new BusinessObject(id("RT")), null)));
		assertEquals("Bell A is not released.", refusal(() -> extension.validateRelease(ctx, new BusinessObject(id("RQ")), null)));
	}

	@Test
	void qualificationUnderAChangeRecordsUserFactsOnBothConnections() throws Exception
	{
		loadReferences();
		// The change action is set on the context before the transaction, and the facts it
		// collects are read back below by its id.
		ChangeActionFactory.CreateChangeActionFactory().setChangeOnTransaction(ctx, id("CA"));
		tx(() ->
		{
			// tx needs a Callable with a result, which is why the body returns null.
			AlternateItemWUCService.updateQualificationUserFacts(ctx, id("RS"));
			return null;
		});
		// One fact is recorded for each connection of RS, Alternate Of and Alternate Item, each
		// naming the connection and its two ends.
		assertEquals(List.of("MODIFY {\"Operation\":\"QUALIFYALT\"} [Update Alternate Of @RS.OF from @RS to @P]",
				"MODIFY {\"Operation\":\"QUALIFYALT\"} [Update Alternate Item @RS.ITEM from @RS to @C]"),
				LWCServices.getUserfacts(id("CA")).stream().map(fact -> strip(fact.name + " " + fact.description + " " + fact.events)).toList());
	}
}
