/*
 * Static wrappers over the matrix.db kernel API. They make BusinessObject handles from ids, read
 * selectables for one or many objects or relationships, expand one level in either direction,
 * connect two objects and build navigation Path elements. Path building runs in two steps:
 * getPathReferenceInfo or getPathInstanceInfo reads pathselects for an object or a relationship
 * into an IItemWithSelect, and getPathElements turns up to three such items into ordered
 * Path.Element entries. Other helpers run a PRINT BUS MQL command, map batch select results by a
 * key select, make unique names for alternate reference objects and remove objects one by one.
 */
package com.lanvebex.alternatemanagement.content.kernel;

import com.lanvebex.alternatemanagement.content.dvo.InstanceWithSelect;
import com.lanvebex.alternatemanagement.content.dvo.ReferenceWithSelect;
import com.lanvebex.alternatemanagement.services.IItemWithSelect;
import com.matrixone.apps.domain.DomainObject;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import matrix.db.Attribute;
import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.BusinessInterfaceList;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.BusinessObjectWithSelectList;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.Path;
import matrix.db.Relationship;
import matrix.db.RelationshipType;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectItr;
import matrix.db.Visuals;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * KernelService provides kernel service wrapper.
 */
public final class KernelService {
	

	/** MQL Utility Methods */
	
	public static final BusinessObject getBusinessObject(final Context context, final String physicalId) throws MatrixException {
		// context is not used. The handle is built from the id alone.
		return new BusinessObject(physicalId);
	}
	
	public static final BusinessObjectWithSelect getBusinessObjectInfo(final Context context, final BusinessObject bo, final String[] selectables) throws MatrixException {
		// The selectables array is wrapped in a StringList and read in a single select call.
		return bo.select(context, new StringList(selectables));
	}
	
	public static final String getBusinessObjectInfo(final Context context, final String physicalId, final String selectable) throws MatrixException {
		return getBusinessObjectInfo(context, getBusinessObject(context, physicalId), selectable);
	}
	
	public static final String getBusinessObjectInfo(final Context context, final BusinessObject bo, final String Selectable) throws MatrixException {
		// Selects just the one key and returns its value through getSelectData.
		return getBusinessObjectInfo(context, bo, new String[] {Selectable}).getSelectData(Selectable);
	}
	
	public static final BusinessObjectWithSelectItr getBusinessObjectInfo(final Context context, final String[] physicalIds, final StringList selectables) throws MatrixException {
		// All ids are read in one batch call. The iterator walks the results, and its first next()
		// moves to the first entry.
		BusinessObjectWithSelectList daiList = BusinessObject.getSelectBusinessObjectData(
                context,
                physicalIds,
                selectables);
        
        return new BusinessObjectWithSelectItr(daiList);
	}
	
	public static final String getConnectionInfo(final Context context, final String physicalId, final String Selectable) throws MatrixException {
		// The relationship counterpart of the single-value getBusinessObjectInfo.
		return getRelationshipWithSelect(context, physicalId, new String[] {Selectable}).getSelectData(Selectable);
	}
	
	public static RelationshipWithSelect getRelationshipWithSelect(final Context context, 
			final String physicalId, 
			final String[] selectables) throws MatrixException
	{
		final String ids[] = {physicalId};
		final RelationshipWithSelectItr relObjItr = new RelationshipWithSelectItr(Relationship.getSelectRelationshipData(context, 
				ids, 
				new StringList(selectables)));
        
		// next() positions the iterator on the first result. Only that result is returned, which
		// matches the single id passed in.
		relObjItr.next();
		return relObjItr.obj();
	}

	public static final RelationshipWithSelectItr getRelationshipWithSelect(final Context context, 
			final String[] physicalIds, 
			final String[] selectables) throws MatrixException
	{
        
        return new RelationshipWithSelectItr(Relationship.getSelectRelationshipData(context, 
				physicalIds, 
				new StringList(selectables)));
	}
	
	public static final ExpansionIterator expandTo(final Context context,
			final BusinessObject businessObject, 
			final String relPattern, 
			final StringList objectSelect,
			final StringList relSelect, 
			final String relWhere, 
			final String busWhere) throws MatrixException
	{
		// expandTo and expandFrom differ only in the pair of direction flags: true,false here and
		// false,true in expandFrom. Both expand one level across any object type ("*").
		return businessObject.getExpansionIterator(
				context, 
				relPattern, 
				"*", 
				objectSelect, 
				relSelect, 
				true, 
				false, 
				(short)1, 
				relWhere, 
				busWhere, 
				(short)0, 
				true, 
				false, 
				(short)1);
	}
	
	public static final ExpansionIterator expandFrom(final Context context, 
			final BusinessObject businessObject, 
			final String relPattern, 
			final StringList objectSelect,
			final StringList relSelect, 
			final String relWhere, 
			final String busWhere) throws MatrixException
	{
		return businessObject.getExpansionIterator(
				context, 
				relPattern, 
				"*", 
				objectSelect, 
				relSelect, 
				false, 
				true, 
				(short)1, 
				relWhere, 
				busWhere, 
				(short)0, 
				true, 
				false, 
				(short)1);
	}
	
	public static final Relationship connect(final Context context, 
			final BusinessObject busSource, 
			final BusinessObject busTarget,
            final String relType) throws MatrixException
	{
		// The connection is made with no interfaces and no attributes, and the open-revision,
		// policy and relationship-end options are passed as empty strings.
		final RelationshipType relationshipType = new RelationshipType(relType);
		final BusinessInterfaceList businessInterfaceList = new BusinessInterfaceList();
		final AttributeList attributes = new AttributeList();
		final String openRev = "";
		final String policy = "";
		final String fromRel = "";
		final String toRel = "";
		return busSource.connect(
        		context, 
        		new Visuals(), 
        		relationshipType, 
        		true, 
        		busTarget, 
        		businessInterfaceList, 
        		attributes,
        		openRev,
        		policy,
        		fromRel,
        		toRel,
        		null);
	}
	
	
	public static final AttributeList getAttributeList(final String name, final String value) 
	{
		// Builds a one-element list holding the named attribute set to the given value.
		AttributeList alObjParams = new AttributeList(1);
		Attribute attribObjParam = new Attribute(new AttributeType(name), value);
		alObjParams.addElement(attribObjParam);
		
		return alObjParams;
	}
	
	
	/**	KernelService for Navigation */
	private final static String[] pathselects = {KernelConstants.SELECT_PHYSICAL_ID, KernelConstants.SELECT_LOGICAL_ID, KernelConstants.SELECT_MAJOR_ID, KernelConstants.SELECT_TYPE, KernelConstants.SELECT_UPDATE_STAMP};
	
	/**
	 * Reads the five pathselects: physical, logical and major id, type and update stamp.
	 * getPathElement then reads these values from the IItemWithSelect.
	 */
	public static final IItemWithSelect getPathReferenceInfo(final Context context, final String physicalId) throws MatrixException {
		return new ReferenceWithSelect(KernelService.getBusinessObjectInfo(context, KernelService.getBusinessObject(context, physicalId), pathselects));
	}
	
	public static final IItemWithSelect getPathInstanceInfo(final Context context, final String physicalId) throws MatrixException {
		// Reads the same pathselects, but from the relationship with this id.
		return new InstanceWithSelect(KernelService.getRelationshipWithSelect(context, physicalId, pathselects));
	}
	
	
	/** Service Utility Methods */
	public static final synchronized String getUniqueNameForAlternateReferenceObj(final Context context) throws MatrixException {
        // The method is synchronized, so concurrent callers run one at a time. The seed is
        // "alt-ref-" plus a random number from 0 to 9999, for example "alt-ref-4271", and it is
        // passed to getUniqueName along with 12.
        final String prefix = "alt-ref";  
        return new DomainObject().getUniqueName(new StringBuilder(prefix).append("-").append(ThreadLocalRandom.current().nextInt(10_000)).toString(), 12); 
    }
	
	public static final String getBusPhysicalId(final Context context, final String physicalId) throws MatrixException {
		// Looks the object up by the given id and reads back its physicalid selectable.
		return getBusinessObjectInfo(context, physicalId, KernelConstants.SELECT_PHYSICAL_ID);
	}
	
	private static Path.Element getPathElement(final IItemWithSelect itemWithSelect, final int orderId) {
		// The element kind is 2 for an instance item and 1 for a reference item.
		short iscon = (short)(itemWithSelect.isInstance() ? 2 : 1);
		
		return new Path.Element(orderId, iscon, itemWithSelect.getType(), itemWithSelect.getPhysicalId(), 
				itemWithSelect.getMajorId(), itemWithSelect.getLogicalId(), 
				itemWithSelect.getUpdateStamp(), false);	
	}
	
	public static final Path.Element[] getPathElements(final IItemWithSelect topObject,
			final IItemWithSelect substituteObject,
			final IItemWithSelect substituteOf) {

		// orderId advances only for items that are present. With a top object and substituteOf but
		// no substituteObject, the orders are 0 and 1. topObject is required: a null top object
		// fails in getPathElement.
		int orderId = 0;
		final List<Path.Element> elementList = new LinkedList<>();
		
		elementList.add(getPathElement(topObject, orderId++));		
		if (null != substituteObject) {
			elementList.add(getPathElement(substituteObject, orderId++));
		}
		if (null != substituteOf) {
			elementList.add(getPathElement(substituteOf, orderId++));
		}
		
		return elementList.toArray(new Path.Element[0]);
	}
	
	public static final String printBus(final Context context, final String physicalId, final String selectable) throws MatrixException {
		
		// The $1 to $3 placeholders carry the id, the selectable and "|", so multiple values come
		// back in one "|"-separated string.
		return MqlUtil.mqlCommand(context, 
					"PRINT BUS $1 SELECT $2 DUMP $3", 
					new String[] {physicalId, selectable, KernelConstants.MQL_COMMAND_DUMP_SEPARATOR}
				);
	}
	
	
	
	/*
	 * Fetches the given selects for the objects and maps each result by the value of keySelect.
	 */
	public static final Map<String, BusinessObjectWithSelect> getObjectInfo(final Context context,
			final String[] physicalIds,
			final StringList selects,
			final String keySelect) throws MatrixException {
				
		// Results are keyed by their keySelect value. When two objects share a value, the one read
		// later replaces the earlier one.
		final Map<String, BusinessObjectWithSelect> objectInfoMap = new HashMap<>(physicalIds.length);	
		BusinessObjectWithSelectItr boItr = getBusinessObjectInfo(context, physicalIds, selects);
		while (boItr.next()) {
			final BusinessObjectWithSelect boWithSelect = boItr.obj();
			objectInfoMap.put(boWithSelect.getSelectData(keySelect), boWithSelect);	
		} 
		return objectInfoMap;
	}
	
	
	public static final void deleteBusObjects(final Context context, final String[] physicalIds) throws MatrixException {
		
		// Objects are removed one by one. If a removal throws, the loop stops, leaving the earlier
		// objects removed and the later ones untouched.
		for (String physicalId : physicalIds) {
			KernelService.getBusinessObject(context, physicalId).remove(context);
		}
	}	
}
