package com.lanvebex.alternatemanagement;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lanvebex.alternatemanagement.content.exceptions.AlternateFrameworkException;
import com.lanvebex.alternatemanagement.serviceprovider.AlternateServiceProvider;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import matrix.db.Context;
import matrix.db.Store;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.function.Executable;

/**
 * Gives each test data of its own in the platform stand-in: an id written "@X" in a text below
 * becomes "&lt;prefix&gt;X", with a prefix new to each test, and single quotes stand for double ones.
 */
abstract class AlternateTestBase
{
	private static final AtomicInteger	counter	= new AtomicInteger();

	/**
	 * The primary Wheel with two instances in its parent Bike, candidate alternates, a parent Trike
	 * that is not one of Wheel's, an item Bell reserved by another user, two models.
	 */
	private static final String			ITEMS	= """
			{'users':{'Designer':{'organization':'Company','project':'Bikes','securityContext':'VPLMProjectLeader.Company.Bikes'}},
			'expressions':{'ENOXENGAltSubParameterization':{'AlternateMgtWorkUnderChange':'False','AlternateForbidParentRevision':'False'}},
			'objects':[
			{'id':'@P','type':'VPMReference','revision':'A','current':'RELEASED','attributes':{'PLMEntity.V_Name':'Wheel'}},
			{'id':'@A','type':'VPMReference','revision':'A','current':'RELEASED','attributes':{'PLMEntity.V_Name':'Wheel Alu'}},
			{'id':'@B','type':'VPMReference','revision':'B','current':'IN_WORK','attributes':{'PLMEntity.V_Name':'Wheel Carbon'}},
			{'id':'@C','type':'VPMReference','revision':'A','current':'RELEASED','attributes':{'PLMEntity.V_Name':'Wheel Steel'}},
			{'id':'@PAR','type':'VPMReference','revision':'A','current':'RELEASED','attributes':{'PLMEntity.V_Name':'Bike'}},
			{'id':'@PAR2','type':'VPMReference','revision':'A','current':'IN_WORK','attributes':{'PLMEntity.V_Name':'Trike'}},
			{'id':'@Q','type':'VPMReference','revision':'A','current':'IN_WORK','reservedby':'Tester','attributes':{'PLMEntity.V_Name':'Bell'}},
			{'id':'@M','type':'Model','revision':'1','current':'Release'},
			{'id':'@M2','type':'Model','revision':'1','current':'Release'}],
			'connections':[
			{'id':'@I1','type':'VPMInstance','from':'@PAR','to':'@P','logicalid':'@L1','attributes':{'PLMInstance.PLM_ExternalID':'Wheel.1'}},
			{'id':'@I2','type':'VPMInstance','from':'@PAR','to':'@P','logicalid':'@L2','attributes':{'PLMInstance.PLM_ExternalID':'Wheel.2'}}]}""";

	final Context						ctx		= new Context("Designer");
	private final String				prefix	= "X" + counter.incrementAndGet() + "-";

	@BeforeEach
	void loadItems()
	{
		load(ITEMS);
	}

	final void load(String data)
	{
		Store.load(new StringReader(data.replace('\'', '"').replace("@", prefix)));
	}

	/**
	 * Loads an alternate reference @id in a state, from the primary @of to the alternate item @item,
	 * with an AlternateContext path over the given elements (parent, then instance) when any.
	 */
	final void reference(String id, String of, String item, String state, String... path)
	{
		load("{'objects':[{'id':'@" + id + "','type':'Alternate Reference','revision':'A','policy':'Alternate Reference','current':'" + state
				+ "','attributes':{'V_Name':'Interchangeability'}}],'connections':[{'id':'@" + id + ".OF','type':'Alternate Of','from':'@" + id
				+ "','to':'@" + of + "'},{'id':'@" + id + ".ITEM','type':'Alternate Item','from':'@" + id + "','to':'@" + item + "'}]"
				+ (path.length == 0 ? "" : ",'paths':[{'type':'AlternateContext','owner':'@" + id + ".ITEM','elements':['@" + String.join("','@", path)
						+ "'],'attributes':{'AlternateContextScope':'Strict'}}]")
				+ "}");
	}

	final JsonObject json(String text)
	{
		return Json.createReader(new StringReader(text.replace('\'', '"').replace("@", prefix))).readObject();
	}

	final String id(String name)
	{
		return prefix + name;
	}

	final List<String> ids(String names)
	{
		return Arrays.stream(names.split(" ")).map(this::id).sorted().toList();
	}

	/** The text with this test's ids written back as "@X". */
	final String strip(String text)
	{
		return text.replace(prefix, "@");
	}

	/** Runs the work in a transaction as the web services do: commit, or abort and rethrow. */
	final <T> T tx(Callable<T> work) throws Exception
	{
		ctx.start(true);
		try
		{
			T result = work.call();
			ctx.commit();
			return result;
		}
		catch (Exception e)
		{
			ctx.abort();
			throw e;
		}
	}

	/** getItems of the primary @P with the given further input, e.g. ",'ModelPhysicalId':'@M'". */
	final JsonArray items(String primary, String usage) throws Exception
	{
		return tx(() -> AlternateServiceProvider.getAlternateItemService(ctx).getItems(ctx,
				json("{'PrimaryItemPhysicalId':'@" + primary + "'" + usage + "}"), new Hashtable<>()));
	}

	final String refusal(Executable call)
	{
		return assertThrows(AlternateFrameworkException.class, call).getMessage();
	}
}
