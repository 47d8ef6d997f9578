/*
 * Records user facts on the work under change through LWCServices when alternate connections or
 * alternate reference objects are added, deleted, qualified, obsoleted, or have a context set or
 * removed. Each entry point first checks AlternateFrameworkUtil.isWorkUnderChangeSelected and does
 * nothing when it is false. Each connection or object gets one LWCEvent, logged inside its own
 * MODIFY user fact. That fact's description is a one-key JSON object naming the operation code.
 */
package com.lanvebex.alternatemanagement.content.datastorage;

import com.lanvebex.alternatemanagement.content.constants.AlternateConstants;
import com.lanvebex.alternatemanagement.content.kernel.KernelService;
import com.lanvebex.alternatemanagement.content.util.AlternateFrameworkUtil;
import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.i3dx.lwc.LWCServices;

import jakarta.json.Json;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.Context;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectItr;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * This class is responsible for updating
 * user facts on Work Under Change objects when Alternate Item Objects are added or removed.
 */
public final class AlternateItemWUCService
{
	/**
	 * Every user fact opened in this class uses MODIFY as its type; the specific operation travels
	 * in the JSON description.
	 */
	private final static String USER_FACT_MODIFY = "MODIFY";

	/**
	 * Operation names stored on each LWCEvent. Update is also used for qualify and obsolete, which
	 * differ only in their description and code.
	 */
	private final static String USER_OPERATION_CREATE = "Create";
	private final static String USER_OPERATION_UPDATE = "Update";

	private final static String USER_OPERATION_DELETE = "Delete";
	private final static String USER_EVENT_DESCRIPTION_ADD =  "Alternate Item is Added";
	private final static String USER_EVENT_DESCRIPTION_DELETE = "Alternate Reference is Deleted";
	private final static String USER_EVENT_DESCRIPTION_QUALIFIED = "Alternate Reference is Qualified";
	private final static String USER_EVENT_DESCRIPTION_OBSOLETED = "Alternate Reference is Obsoleted";
	private final static String USER_EVENT_DESCRIPTION_SETCONTEXT = "Context is set on Alternate Item";
	private final static String USER_EVENT_DESCRIPTION_UNSETCONTEXT = "Context is removed on Alternate Item";


	/**
	 * This Method logs creation user Facts on the Work Under Change Object
	 * for the given Alternate connections
	 * @param context
	 * @param strAlternateObjectIds
	 * @throws MatrixException
	 */
	final void addAlternate( matrix.db.Context context,  StringList strAlternateObjectIds) throws MatrixException
	{
		// With isNew set to true, the code comes from the connection type, ALTERNATEOF or
		// ALTERNATEITEM, and the set flag has no effect.
		updateUserFacts(context, strAlternateObjectIds, USER_OPERATION_CREATE, USER_EVENT_DESCRIPTION_ADD, true, true);
	}

	/**
	 * This Method logs deletion user Facts on the associated Work Under Change Object
	 * for the given Alternate Reference objects
	 * @param context
	 * @param sBusIds
	 * @throws MatrixException
	 */
	final void removeAlternate(matrix.db.Context context, String[] sBusIds) throws MatrixException
	{
		if(AlternateFrameworkUtil.isWorkUnderChangeSelected(context))
		{
			// The ids read here belong to the alternate reference objects themselves, not to their
			// connections, so the delete event carries no owner or instanceOf ends.
			BusinessObjectWithSelectItr bowsItr = KernelService.getBusinessObjectInfo(context, sBusIds, new StringList(new String[]{"physicalid", "logicalid", "majorid", "type"}));
			BusinessObjectWithSelect bos = null;


			while (bowsItr.next()) {
				bos = bowsItr.obj();
				List<LWCEvent> evts = new ArrayList<>(1);
				evts.add(getUserEvent_Remove(context,bos));
				// Each object gets its own begin, log and end cycle rather than one fact for all
				// objects.
				updateUserEvents(context, evts, USER_FACT_MODIFY, getOpertionFormatValue("DELALTREF"));
			}
		}
	}


	final void modifyProposedForUserFacts(Context context, StringList connIds, boolean set) throws MatrixException {
		// With isNew set to false, the code is SETALTCONTEXT when set is true and UNSETALTCONTEXT
		// otherwise.
		updateUserFacts(context, connIds, USER_OPERATION_UPDATE, set ? USER_EVENT_DESCRIPTION_SETCONTEXT : USER_EVENT_DESCRIPTION_UNSETCONTEXT , false, set);
	}
	
	/**
	 * This method updates user facts of propagate WUC when alternate reference object status set as 'Qualified'.
	 * @param context
	 * @param sObjId
	 * @throws MatrixException 
	 */
	public static final void updateQualificationUserFacts(matrix.db.Context context, String sObjId) throws MatrixException {
		updateUserFacts(context, sObjId, "QUALIFYALT", USER_EVENT_DESCRIPTION_QUALIFIED);
	}

	/**
	 * This method updates user facts of propagate WUC when alternate reference object status set as 'Obsolete'.
	 * @param context
	 * @param sObjId
	 * @throws MatrixException
	 */
	public static final void updateObsoleteUserFacts(matrix.db.Context context, String sObjId) throws MatrixException {
		updateUserFacts(context, sObjId, "OBSOLETEALT", USER_EVENT_DESCRIPTION_OBSOLETED);
	}

	private static void updateUserFacts(matrix.db.Context context, String sObjId, String sOp, String sDesc) throws MatrixException
	{
		if(AlternateFrameworkUtil.isWorkUnderChangeSelected(context))
		{
			// The connections are the object's from-side Alternate Of and Alternate Item
			// connections. Each one found gets an Update event with the fixed code, QUALIFYALT or
			// OBSOLETEALT.
			RelationshipWithSelectItr orItr = getRelationshipSelectablesForLWCServices(context, getConnectionList(context, sObjId));
			List<LWCEvent> evts;
			while (orItr.next()) {
				RelationshipWithSelect rws = orItr.obj();
				evts = new ArrayList<>(1);
				evts.add(getUserEvent(context,rws, USER_OPERATION_UPDATE, sDesc));
				updateUserEvents(context, evts, USER_FACT_MODIFY, getOpertionFormatValue(sOp));
			}
		}
	}

	private static void updateUserFacts(matrix.db.Context context, StringList sConnectionIds, String sOp, String sDesc, boolean isNew, boolean set) throws MatrixException
	{
		if(AlternateFrameworkUtil.isWorkUnderChangeSelected(context))
		{
			RelationshipWithSelectItr orItr = getRelationshipSelectablesForLWCServices(context, sConnectionIds);
			List<LWCEvent> evts;
			while (orItr.next()) {
				RelationshipWithSelect rws = orItr.obj();
				evts = new ArrayList<>(1);
				evts.add(getUserEvent(context,rws, sOp, sDesc));
				updateUserEvents(context, evts, USER_FACT_MODIFY, getOpertionFormatValue(getUserData(context,rws,isNew,set)));
			}
		}
	}

	private static void updateUserEvents(final matrix.db.Context context, List<LWCEvent> lwcEv, String sUserFact, String description) throws MatrixException {
		try
		{
			// endUserfact runs in finally, so it follows this begin even when logEvents throws.
			LWCServices.beginUserfact(context, sUserFact, description);
			LWCServices.logEvents(context, lwcEv);
		}
		finally
		{
			LWCServices.endUserfact(context);
		}
	}

	private static LWCEvent getUserEvent(final matrix.db.Context context, final RelationshipWithSelect bos, String sOp, String sDesc) throws MatrixException {

		// Connection events pass true for this flag, while getUserEvent_Remove passes false. Every
		// select key read here must be among those requested in
		// getRelationshipSelectablesForLWCServices, or the event gets no value for it.
		final LWCEvent lwcEv = new LWCEvent(bos.getSelectData(AlternateConstants.PHYSICAL_ID), bos.getSelectData("logicalid"), bos.getSelectData("majorid"), bos.getSelectData("type"), true, sOp, sDesc);
		lwcEv.setOwner(bos.getSelectData("from.physicalid"), bos.getSelectData("from.logicalid"), bos.getSelectData("from.majorid"), bos.getSelectData("from.type"));
		lwcEv.setInstanceOf(bos.getSelectData("to.physicalid"), bos.getSelectData("to.logicalid"), bos.getSelectData("to.majorid"), bos.getSelectData("to.type"));
		return lwcEv;
	}

	private static StringList getConnectionList(Context ctx, String objId) throws MatrixException {
		// Relationship names are resolved at run time through AlternateReferenceService and used
		// inside from[...] select expressions.
		String strof = "from[" + AlternateReferenceService.getRelationshipAlternateOf(ctx)  + "].physicalid";
		String strinvof = "from[" + AlternateReferenceService.getRelationshipAlternateItem(ctx)  + "].physicalid";

		BusinessObject altObjId = KernelService.getBusinessObject(ctx, objId);

		BusinessObjectWithSelect bws = KernelService.getBusinessObjectInfo(ctx, altObjId, new String[]{strof,strinvof});

		// The list always holds two entries, the Alternate Of id first and the Alternate Item id
		// second.
		StringList lstConnectionIds = new StringList(2);
		lstConnectionIds.add(bws.getSelectData(strof));
		lstConnectionIds.add(bws.getSelectData(strinvof));
		return lstConnectionIds;
	}

	private static RelationshipWithSelectItr getRelationshipSelectablesForLWCServices (final matrix.db.Context context,final StringList lstConnectionIds) throws MatrixException{
		// Requests the connection's own ids and type plus the same four values for its from and to
		// ends, which getUserEvent turns into the owner and instanceOf of the event.
		final StringList connSelects = new StringList(new String[]{AlternateConstants.PHYSICAL_ID, "logicalid", "majorid", "type"});
		connSelects.add("from.physicalid");
		connSelects.add("from.logicalid");
		connSelects.add("from.majorid");
		connSelects.add("from.type");
		connSelects.add("to.physicalid");
		connSelects.add("to.logicalid");
		connSelects.add("to.majorid");
		connSelects.add("to.type");
		return KernelService.getRelationshipWithSelect(context, AlternateFrameworkUtil.getStringArray(lstConnectionIds), AlternateFrameworkUtil.getStringArray(connSelects));
	}

	private static String getUserData(final matrix.db.Context context, RelationshipWithSelect relWithSelect, boolean isNew, boolean set){
		// Example: a connection whose type equals the resolved Alternate Of name gives
		// "ALTERNATEOF", and any other type gives "ALTERNATEITEM".
		if(isNew)
	    	return AlternateReferenceService.getRelationshipAlternateOf(context).equals(relWithSelect.getSelectData("type")) ? 
	    			"ALTERNATEOF" : "ALTERNATEITEM";
	     
		return set ? "SETALTCONTEXT" : "UNSETALTCONTEXT";
	}

	private LWCEvent getUserEvent_Remove(final matrix.db.Context context, final BusinessObjectWithSelect bos) throws MatrixException {
		return new LWCEvent(bos.getSelectData(AlternateConstants.PHYSICAL_ID), bos.getSelectData("logicalid"), bos.getSelectData("majorid"), bos.getSelectData("type"), false, USER_OPERATION_DELETE, USER_EVENT_DESCRIPTION_DELETE);
	}

	private static String getOpertionFormatValue(final String operationValue) {
		// Example: "QUALIFYALT" becomes {"Operation":"QUALIFYALT"}, and the JSON library escapes
		// the string value.
		JsonObjectBuilder jsonObjBuilder = Json.createObjectBuilder();
		jsonObjBuilder.add(AlternateConstants.KEY_OPERATION, operationValue);
		return jsonObjBuilder.build().toString();
	}

}
