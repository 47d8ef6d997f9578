package com.lanvebex.alternatemanagement.rest.v1;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.content.utilities.BackgroudJobServices;
import com.lanvebex.i3dx.lwc.LWCServices;

import jakarta.json.JsonObject;

import java.util.ResourceBundle;

import org.junit.jupiter.api.Test;

/**
 * Carry-over of the instance substitutes of a source revision S to a destination revision D whose
 * instances were copied from S: from 51 substitutes on, in a background job.
 */
class CarryOverTest extends RestTestBase
{
	/**
	 * Loads S, D (title "Dest"), an alternate item X, a change action CA and, for each i, a child Ci
	 * (title "Ci") under S and D by instances of the same logical id, and a reference Ri: X as
	 * substitute of Ci on the instance S-Ci; returns the prefix.
	 */
	private static String substitutes(int count)
	{
		StringBuilder objects = new StringBuilder("{'objects':[" + item("@S", "Source") + "," + item("@D", "Dest") + "," + item("@X", "X")
				+ ",{'id':'@CA','type':'Change Action','name':'@CA','revision':'-','policy':'Change Action','current':'In Work'}");
		StringBuilder connections = new StringBuilder("],'connections':[");
		StringBuilder paths = new StringBuilder("],'paths':[");
		for (int i = 0; i < count; i++)
		{
			String c = "@C" + i, r = "@R" + i, separator = i == 0 ? "" : ",";
			objects.append(",").append(item(c, "C" + i)).append(",{'id':'").append(r)
					.append("','type':'Alternate Reference','name':'" + r + "','revision':'A','policy':'Alternate Reference','current':'Qualified'}");
			connections.append(separator).append(instance("@S", c, i, ".S")).append(",").append(instance("@D", c, i, ".D")).append(",{'id':'" + r
					+ ".OF','type':'Alternate Of','from':'" + r + "','to':'" + c + "'},{'id':'" + r + ".ITEM','type':'Alternate Item','from':'" + r + "','to':'@X'}");
			paths.append(separator).append("{'type':'AlternateContext','owner':'" + r + ".ITEM','elements':['@S','@S." + c
					+ "'],'attributes':{'AlternateContextScope':'Strict'}}");
		}
		return load(objects.append(connections).append(paths).append("]}").toString());
	}

	private static String item(String id, String title)
	{
		return "{'id':'" + id + "','type':'VPMReference','name':'" + id + "','revision':'A','policy':'VPLM_SMB_Definition','current':'IN_WORK','attributes':{'PLMEntity.V_Name':'"
				+ title + "'}}";
	}

	private static String instance(String parent, String child, int i, String suffix)
	{
		return "{'id':'" + parent + "." + child + "','type':'VPMInstance','from':'" + parent + "','to':'" + child + "','logicalid':'@L" + i
				+ "','attributes':{'PLMInstance.PLM_ExternalID':'C" + i + suffix + "'}}";
	}

	private static Answer carryOver(String p) throws Exception
	{
		return post("carryOverAlternates", "{'sourceProductPhysicalId':'" + p + "S','destProductPhysicalId':'" + p + "D'}", "X-Change-Action", p + "CA");
	}

	private static JsonObject pointed(String p) throws Exception
	{
		return post("getParentPointedAlternateReferencePhyIds", "{'parentProductPhysicalId':'" + p + "D'}").json();
	}

	@Test
	void largeCarryOverRunsInBackgroundOnce() throws Exception
	{
		String p = substitutes(51);
		Answer answer = carryOver(p);
		assertEquals("Yes", answer.json().getString("isBackgroundJobCreated", ""), answer.json().toString());
		assertTrue(pointed(p).getBoolean("AlternateCarryOverRunninginBackground"));
		BackgroudJobServices.BackgroundJob job = BackgroudJobServices.getConnectedBackgroundJobObjects(null, p + "D", "Alternate Carryover").get(0);
		for (long end = System.currentTimeMillis() + 30000; "Running".equals(job.status) && System.currentTimeMillis() < end;)
		{
			Thread.sleep(20);
		}
		assertEquals("Succeeded", job.status);
		assertEquals(51, pointed(p).getJsonArray("referenceIds").size());
		assertEquals(102, LWCServices.getUserfacts(p + "CA").size());
		answer = carryOver(p);
		assertEquals(500, answer.status());
		assertEquals(ResourceBundle.getBundle("XEngineerStringResource").getString("AltSubManagment.Alternate.Validation.CarryoverOperationAlreadyPerfomed"),
				answer.json().getString("message"));
	}
}
