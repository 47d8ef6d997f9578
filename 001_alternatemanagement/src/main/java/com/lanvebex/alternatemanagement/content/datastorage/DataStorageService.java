package com.lanvebex.alternatemanagement.content.datastorage;

import com.lanvebex.alternatemanagement.content.dvo.AlternateItemInfo_DBSelect;
import com.lanvebex.alternatemanagement.content.exceptions.AlternateFrameworkException;
import com.lanvebex.alternatemanagement.content.kernel.KernelService;
import com.lanvebex.alternatemanagement.content.util.AlternateFrameworkUtil;
import com.lanvebex.alternatemanagement.services.IAlternateExtension;
import com.lanvebex.alternatemanagement.services.IAlternateItemInfo;
import com.lanvebex.alternatemanagement.services.IDataStorageService;
import com.matrixone.apps.domain.DomainObject;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import matrix.db.AttributeList;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.Path;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Provides APIs for alternate operations such as Add, Remove, Release, Search and get list of Primary and Alternate items of an alternate
 * reference object.
 * 
 * 
 */
public final class DataStorageService extends AlternateReferenceService implements IDataStorageService {

	/**
	 * Creates {@link DataStorageService} object
	 * 
	 * @param context A Context object representing a user's session. Do not pass null.
	 */
	public DataStorageService(Context context) {
		// The default policy is resolved in the superclass constructor.
		super(context);
	}

	/**
	 * Creates an Alternate Reference (of type Interchangeable) for each of the specified alternate items.
	 * 
	 * @param context A Context object representing a user's session. Do not pass null.
	 * @param objBo Primary item business object on which alternates are created.
	 * @param aitemInfList List of alternate item's information.
	 * @param alternateExtObj extension passed on when releasing qualified alternates
	 * @param attributeSelect primary item data used to name the created alternate reference and choose its vault.
	 * @param isDiscovery
	 * @param srchParams Business object search parameters
	 * @return 0
	 * @throws AlternateFrameworkException
	 * @throws MatrixException
	 */
	@Override
	public final int add(Context context, BusinessObject objBo, List<IAlternateItemInfo> aitemInfList,
			IAlternateExtension alternateExtObj, BusinessObjectWithSelect attributeSelect, boolean isDiscovery,
			Hashtable<String, Object> srchParams) throws AlternateFrameworkException, MatrixException {

		BusinessObject alternateRef = null;
		final StringList ralternatePartIds = new StringList();

		// Resolved before the loop so that every reference created by this call uses the same
		// policy.
		setPolicy(context);

		// One new alternate reference is created per alternate item. An empty list creates
		// nothing, and addAlternate then receives an empty list.
		for (IAlternateItemInfo altItemInfo : aitemInfList) {
			alternateRef = create(context, attributeSelect);
			Relationship rAlternateOf = addPrimaryItem(context, objBo, alternateRef);
			BusinessObject boAltItem = KernelService.getBusinessObject(context, altItemInfo.getAlternatePhysicalId());
			Relationship rAlternateItem = addAlternateItem(context, alternateRef, boAltItem, null);
			// Only substitutes carry a context path on their AlternateItem connection, with the
			// scope stored as a path attribute.
			if (altItemInfo.getAlternateContextService().isSubstitute()) {
				Path.Element[] contextPathElement = altItemInfo.getAlternateContextService().getContextPath(context);
				AttributeList pathAttrList = KernelService.getAttributeList(getAttributeAlternateScope(context),
						altItemInfo.getAlternateContextService().getContextScope());
				rAlternateItem.addPath(context, getAlternateContextPathType(context), contextPathElement, pathAttrList);
			}
			// Read after both connections exist. The same id is stored on the item info and used
			// for the release below.
			String refAlternateId = KernelService.getBusinessObjectInfo(context, alternateRef, "physicalid");
			// Two entries per item: the AlternateOf connection name and the AlternateItem
			// connection name.
			ralternatePartIds.add(rAlternateOf.getName());
			ralternatePartIds.add(rAlternateItem.getName());
			altItemInfo.setAlternateReferenceObjectId(refAlternateId);
			// auto release Alternate Ref if Alternate is already qualified
			if ("Qualified".equals(altItemInfo.getAlternateQualificationStatus())) {
				// Released right away, one reference per call. Its state is set to the qualified
				// state of its own policy.
				release(context, new String[] { refAlternateId }, alternateExtObj, srchParams);
			}
		}

		// The proposed change is updated once, after the loop. If the loop throws partway, the
		// references already created are not passed here.
		AlternateItemWUCService alternateWUC = new AlternateItemWUCService();
		alternateWUC.addAlternate(context, ralternatePartIds);
		return 0;
	}

	/**
	 * Gets the alternate items of an alternate reference
	 * 
	 * @param context A Context object representing a user's session. Do not pass null.
	 * @param primaryItem Primary item business object from which alternate items need to be fetched.
	 * @param isDiscovery if true, substitutes are left out of the result
	 * @param srchParams Search parameters, also receives the alternate item physical ids.
	 * @return List of alternate items.
	 * @throws AlternateFrameworkException
	 * @throws MatrixException
	 */
	@Override
	public final List<IAlternateItemInfo> getItems(Context context, BusinessObject primaryItem, boolean isDiscovery,
			Hashtable<String, Object> srchParams) throws AlternateFrameworkException, MatrixException {

		// isDiscovery is passed on as excludeSubstitutes.
		return getAltSubItems(context, primaryItem, isDiscovery, srchParams);
	}

	/**
	 * Removes the alternate reference objects.
	 * 
	 * @param context A Context object representing a user's session. Do not pass null.
	 * @param alRefRelIds Alternate reference oids which used to remove the alternate from proposed work under changes if available.
	 * @param srchParams
	 * @return 0
	 * @throws AlternateFrameworkException
	 * @throws MatrixException
	 */
	@Override
	public final int remove(Context context, String[] alRefRelIds, Hashtable<String, Object> srchParams)
			throws AlternateFrameworkException, MatrixException {

		// Runs before the objects are deleted, while the ids still point to existing objects.
		AlternateItemWUCService alternateWUC = new AlternateItemWUCService();
		alternateWUC.removeAlternate(context, alRefRelIds);
		for (String alternateRefId : alRefRelIds) {
			BusinessObject alternateRef = KernelService.getBusinessObject(context, alternateRefId);
			alternateRef.remove(context);
		}
		return 0;
	}

	/**
	 * Obsoletes the alternate reference objects, or connects them to the user selected work under change if there is one.
	 * 
	 * @param context A Context object representing a user's session. Do not pass null.
	 * @param altRefRelIds Alternate reference object physical ids which need to obsolete.
	 * @param extInterface
	 * @param srchParams
	 * @return 0
	 * @throws AlternateFrameworkException
	 * @throws MatrixException
	 */
	@Override
	public final int obsolete(Context context, String[] altRefRelIds, IAlternateExtension extInterface,
			Hashtable<String, Object> srchParams) throws AlternateFrameworkException, MatrixException {

		// Without a user-selected work under change, each reference is promoted directly. With
		// one, the references are only connected to it as affected items and are not promoted
		// here.
		String changeActionId = AlternateFrameworkUtil.getUserSelectedWorkUnderChange(context);
		if (AlternateFrameworkUtil.isNullOrEmpty(changeActionId)) {
			for (String alternateRefId : altRefRelIds) {
				BusinessObject alternateRef = KernelService.getBusinessObject(context, alternateRefId);
				alternateRef.promote(context);
			}
		} else {
			AlternateFrameworkUtil.connectAffectedItemsForObsolete(context, altRefRelIds, changeActionId);
		}

		return 0;
	}

	/**
	 * Qualify Alternate Reference objects
	 * 
	 * @param context A Context object representing a user's session. Do not pass null.
	 * @param altRefObjIds
	 * @param extnInterface
	 * @param srchParams
	 * @return 0
	 * @throws AlternateFrameworkException
	 * @throws MatrixException
	 */
	@Override
	public final int release(Context context, String[] altRefObjIds, IAlternateExtension extnInterface,
			Hashtable<String, Object> srchParams) throws AlternateFrameworkException, MatrixException {

		// The qualified state name is looked up once per distinct policy within this call. Ten
		// references under two policies cost two lookups. An empty name is looked up again on the
		// next object.
		StringList selectables = new StringList(new String[] { "policy", "physicalid" });
		BusinessObjectWithSelectItr objInfo = KernelService.getBusinessObjectInfo(context, altRefObjIds, selectables);
		Map<String, String> qualifiedStatePerPolicy = new HashMap<>(2);

		while (objInfo.next()) {
			BusinessObjectWithSelect obj = objInfo.obj();
			String policy = obj.getSelectData("policy");
			String qualifiedStateName = qualifiedStatePerPolicy.get(policy);
			if (AlternateFrameworkUtil.isNullOrEmpty(qualifiedStateName)) {
				qualifiedStateName = AlternateFrameworkUtil.getQualifiedMaturityStateName(context, policy);
				qualifiedStatePerPolicy.put(policy, qualifiedStateName);
			}
			DomainObject alternateRef = DomainObject.newInstance(context, obj.getSelectData("physicalid"));
			// setState moves the reference straight to the named state, not one step at a time.
			alternateRef.setState(context, qualifiedStateName);
		}
		return 0;
	}

	/**
	 * Deletes all the Alternate of primary item
	 * 
	 * @param context A Context object representing a user's session. Do not pass null.
	 * @param primaryItem
	 * @param params
	 * @return 0
	 * @throws AlternateFrameworkException
	 * @throws MatrixException
	 */
	@Override
	public final int deleteAllAlternates(Context context, BusinessObject primaryItem, Hashtable<String, Object> params)
			throws AlternateFrameworkException, MatrixException {

		StringList busSelectsIds = new StringList(new String[] { "physicalid" });
		ExpansionIterator expItr = getItemsExpansionIterator(context, primaryItem, busSelectsIds, new StringList("physicalid"));
		// A Set, so a reference reached by both expansions is deleted only once.
		Set<String> allAlternatesId = new HashSet<>();
		try {
			while (expItr.hasNext()) {
				RelationshipWithSelect relData = expItr.next();
				BusinessObjectWithSelect altRef = relData.getTarget();
				allAlternatesId.add(altRef.getSelectData("physicalid"));
			}
		} finally {
			// Closed before the iterator variable is reassigned to the second expansion.
			expItr.close();
		}

		// Expand for "Alternate Item" relationship in the reverse relationship direction to get related instances
		expItr = KernelService.expandTo(context, primaryItem, AlternateReferenceService.getRelationshipAlternateItem(context),
				busSelectsIds, new StringList("physicalid"), null, null);
		try {
			while (expItr.hasNext()) {
				RelationshipWithSelect relData = expItr.next();
				BusinessObjectWithSelect altRef = relData.getTarget();
				allAlternatesId.add(altRef.getSelectData("physicalid"));
			}
		} finally {
			expItr.close();
		}

		// A single bulk delete. When no reference was found, the array is empty.
		String[] primaryItemAlternateIds = allAlternatesId.toArray(new String[0]);
		KernelService.deleteBusObjects(context, primaryItemAlternateIds);
		return 0;
	}

	/**
	 * Replaces the alternate context path of a connection and updates the proposed work under change accordingly
	 * 
	 * @param context A Context object representing a user's session. Do not pass null
	 * @param itemPhysicalId
	 * @param relId
	 * @param substituteContextPathType new context path, or null to only remove the existing paths
	 * @param params
	 * @return 0
	 * @throws AlternateFrameworkException
	 * @throws MatrixException
	 */
	@Override
	public final int modifyProposeFor(Context context, String itemPhysicalId, String relId,
			AlternateContextService substituteContextPathType, Hashtable<String, Object> params)
			throws AlternateFrameworkException, MatrixException {
		// All paths are cleared first, so a null substituteContextPathType leaves the connection
		// with no context path.
		Relationship relData = new Relationship(relId);
		relData.deleteAllPaths(context);
		if (null != substituteContextPathType) {
			AttributeList pathAttrList = KernelService.getAttributeList(getAttributeAlternateScope(context),
					substituteContextPathType.getContextScope());
			relData.addPath(context, getAlternateContextPathType(context), substituteContextPathType.getContextPath(context), pathAttrList);
		}

		StringList affectedItemIds = new StringList(new String[] { itemPhysicalId, relId });
		AlternateItemWUCService alternateWUC = new AlternateItemWUCService();
		// The flag tells the change service whether a new path was added or the paths were only
		// removed.
		alternateWUC.modifyProposedForUserFacts(context, affectedItemIds, null != substituteContextPathType);
		return 0;
	}

	/**
	 * Builds one JSON object per reference id. Each row fetches the primary item, the alternate
	 * item and, for substitutes, the parent context in a single call.
	 */
	public static final JsonArray getAlternateItemInfo(Context context, String[] altRefOid) throws MatrixException {
		BusinessObjectWithSelectItr infoItr = KernelService.getBusinessObjectInfo(context, altRefOid,
				new StringList(getAlternateItemObjectSelects(context)));
		JsonArrayBuilder altItemInfos = Json.createArrayBuilder();
		
		StringList objRequest= new StringList(new String[]{"physicalid", "attribute[PLMEntity.V_Name]", "revision", "current","attribute[EnterpriseExtension.V_PartNumber]"});

		while (infoItr.next()) {
			JsonObjectBuilder altItemInfo = Json.createObjectBuilder();
			IAlternateItemInfo info = getAlternateItemInfo(context, infoItr.obj(), null, false, null);
			AlternateContextService cnxPath = info.getAlternateContextService();
			// Two slots for an alternate, three otherwise. The third slot is filled only for a
			// substitute.
			String[] objectIds = cnxPath.isAlternate() ? new String[2] : new String[3];
			objectIds[0] = info.getPrimaryItemPhysicalId();
			objectIds[1] = info.getAlternatePhysicalId();
			if (cnxPath.isSubstitute()) {
				objectIds[2] = cnxPath.getParentContext().getPhysicalId();
			}
			// The result is keyed by physicalid, so the lookups below use the ids placed in
			// objectIds.
			Map<String, BusinessObjectWithSelect> objects = KernelService.getObjectInfo(context, objectIds, objRequest,"physicalid");

			BusinessObjectWithSelect obj = objects.get(objectIds[0]);
			altItemInfo.add("AlternateQualificationStatus", info.getAlternateQualificationStatus());
			altItemInfo.add("AlternateReferencePhysicalId", info.getAlternateReferenceObjectId());
			altItemInfo.add("PrimaryItemTitle", obj.getSelectData("attribute[PLMEntity.V_Name]"));
			altItemInfo.add("PrimaryItemRevision", obj.getSelectData("revision"));
			altItemInfo.add("PrimaryItemPhysicalId", obj.getSelectData("physicalid"));

			obj = objects.get(objectIds[1]);
			altItemInfo.add("AlternateItemTitle", obj.getSelectData("attribute[PLMEntity.V_Name]"));
			altItemInfo.add("AlternateItemRevision", obj.getSelectData("revision"));
			altItemInfo.add("AlternateItemCurrentState", obj.getSelectData("current"));
			altItemInfo.add("AlternateItemPhysicalId", obj.getSelectData("physicalid"));
			altItemInfo.add("PartNumber", obj.getSelectData("attribute[EnterpriseExtension.V_PartNumber]"));

			if (cnxPath.isSubstitute()) {
				obj = objects.get(objectIds[2]);
				altItemInfo.add("ParentContextTitle", obj.getSelectData("attribute[PLMEntity.V_Name]"));
				altItemInfo.add("ParentContextRevision", obj.getSelectData("revision"));
				// Instance substitutes also report the external id read from the instance
				// connection.
				if (cnxPath.isSubstitute_Instance()) {
					altItemInfo.add("InstanceContextTitle", KernelService.getConnectionInfo(context, cnxPath.getInstanceContext().getPhysicalId(),
							"attribute[PLMInstance.PLM_ExternalID]"));
				}
			}
			altItemInfos.add(altItemInfo.build());
		}
		return altItemInfos.build();
	}

	/**
	 * Expands along AlternateItem instead of AlternateOf, with no substitute filtering. The
	 * primary ids go back under "PrimaryItemPhysicalId".
	 */
	@Override
	public final List<IAlternateItemInfo> getPrimaryItems(Context context, BusinessObject alternateRef,
			Hashtable<String, Object> srchParams) throws AlternateFrameworkException, MatrixException {
		ExpansionIterator itemsExpItr = getItemsExpansionIterator(context, alternateRef, getRelationshipAlternateItem(context),
				new StringList(getAlternateItemObjectSelects(context)), getAlternateItemRelSelects(context));
		List<IAlternateItemInfo> itemsInfoList = new ArrayList<>();
		final StringList primaryItemPhyIds = new StringList();
		try {
			while (itemsExpItr.hasNext()) {
				RelationshipWithSelect relData = itemsExpItr.next();
				BusinessObjectWithSelect altItemInfo = relData.getTarget();
				AlternateItemInfo_DBSelect info = getAlternateItemInfo(context, altItemInfo, relData, false, srchParams);
				itemsInfoList.add(info);
				primaryItemPhyIds.add(info.getPrimaryItemPhysicalId());
			}
		} finally {
			itemsExpItr.close();
		}
		if (null != srchParams) {
			srchParams.put("PrimaryItemPhysicalId", primaryItemPhyIds);
		}
		return itemsInfoList;
	}
	@Override
	public final BusinessObject cloneAlternateReference(Context context, BusinessObject srcAlternateReference, BusinessObject primaryItem,
			BusinessObjectWithSelect attributeSelect, AlternateContextService aContextPath) throws AlternateFrameworkException, MatrixException {
		StringList affectedItemIds = new StringList();
		String selectAltOf = "from[" + AlternateReferenceService.getRelationshipAlternateOf(context) + "].physicalid";
		String selectAltItem = "from[" + AlternateReferenceService.getRelationshipAlternateItem(context) + "].physicalid";
		BusinessObject clonedAlternateReference = clone(context, srcAlternateReference, primaryItem, attributeSelect);
		BusinessObjectWithSelect objData = KernelService.getBusinessObjectInfo(context, clonedAlternateReference,
				new String[] { selectAltOf, selectAltItem });
		// The clone's AlternateItem connection. It receives the new context path when one is
		// given.
		String altItemConId = objData.getSelectData(selectAltItem);
		if (null != aContextPath) {
			Relationship relAlternateItem = new Relationship(altItemConId);
			// deleteOld is true, so the clone keeps only the given context path.
			addAlternateItemPath(context, relAlternateItem, aContextPath, true);
		}
		// Both connection ids of the clone are registered in the proposed change.
		affectedItemIds.add(altItemConId); // rel from Interchangeable reference to Interchangeable.
		affectedItemIds.add(objData.getSelectData(selectAltOf)); // rel from Interchangeable reference to primary item.
		AlternateItemWUCService alternateWUC = new AlternateItemWUCService();
		alternateWUC.addAlternate(context, affectedItemIds);
		return clonedAlternateReference;
	}

	private void addAlternateItemPath(Context context, Relationship relAlternateItem, AlternateContextService aContextPath, boolean deleteOld)
			throws MatrixException {
		// The path elements and attributes are built before any path is deleted. If building them
		// throws, the existing paths stay in place.
		Path.Element[] contextPathElement = aContextPath.getContextPath(context);
		AttributeList pathAttrList = KernelService.getAttributeList(getAttributeAlternateScope(context), aContextPath.getContextScope());
		if (deleteOld) {
			relAlternateItem.deleteAllPaths(context);
		}
		relAlternateItem.addPath(context, getAlternateContextPathType(context), contextPathElement, pathAttrList);
	}
}
