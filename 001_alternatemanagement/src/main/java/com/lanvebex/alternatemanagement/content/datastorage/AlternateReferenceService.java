package com.lanvebex.alternatemanagement.content.datastorage;

import com.lanvebex.alternatemanagement.content.dvo.AlternateItemInfo_DBSelect;
import com.lanvebex.alternatemanagement.content.exceptions.AlternateFrameworkException;
import com.lanvebex.alternatemanagement.content.kernel.KernelService;
import com.lanvebex.alternatemanagement.content.util.AlternateFrameworkUtil;
import com.lanvebex.alternatemanagement.services.IAlternateItemInfo;
import com.matrixone.apps.domain.util.PersonUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import matrix.db.AttributeList;
import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.Relationship;
import matrix.db.RelationshipWithSelect;
import matrix.db.Visuals;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Contains alternate framework objects name specific services. Like Type, Attribute, RelationShip and Path Type
 *
 */
public abstract class AlternateReferenceService {
	
	/**
	 * Symbolic schema names. Each getter below resolves one to its actual schema name through
	 * AlternateFrameworkUtil.getActualSchemaName on every call, so this class keeps no resolved
	 * names except the policy.
	 */
	private static final String TYPE_SYMBOLIC_ALTERNATE_REFERENCE = "type_AlternateReference";
	private static final String POLICY_SYMBOLIC_ALTERNATE_REFERENCE = "policy_AlternateReference";
	private static final String ALTERNATE_REFERENCE_REVISION = "A";
	private static final String RELATIONSHIP_SYMBOLIC_ALTERNATE_OF = "relationship_AlternateOf";
	private static final String RELATIONSHIP_SYMBOLIC_ALTERNATE_ITEM = "relationship_AlternateItem";
	private static final String ATTRIBUTE_SYMBOLIC_ALTERNATE_CONTEXT_SCOPE = "attribute_AlternateContextScope";
	private static final String PATH_TYPE_SYMBOLIC_ALTERNATE_CONTEXT = "pathtype_AlternateContext";
	private static final String ATTRIBUTE_SYMBOLIC_V_NAME = "attribute_V_Name";
	/**
	 * Holds the policy resolved in the constructor. setPolicy may replace it with a customized
	 * policy, and create() uses whatever value is held at that moment.
	 */
	private String policyName = null;


	protected static final String getAlternateReferenceType(Context context) {
		return AlternateFrameworkUtil.getActualSchemaName(context, TYPE_SYMBOLIC_ALTERNATE_REFERENCE);
	}
	
	private static final String getOOTBPolicy(Context context) {
		return AlternateFrameworkUtil.getActualSchemaName(context, POLICY_SYMBOLIC_ALTERNATE_REFERENCE);
	}
	
	/**
	 * Returns alternate relationship name
	 * 
	 * @param context A Context object representing a user's session. Do not pass null.
	 * @return Relationship name
	 */
	public static final String getRelationshipAlternateOf(Context context) {
		return AlternateFrameworkUtil.getActualSchemaName(context, RELATIONSHIP_SYMBOLIC_ALTERNATE_OF);
	}
	
	/**
	 * Returns secondary item relationship name with the alternate reference object
	 * 
	 * @param context A Context object representing a user's session. Do not pass null.
	 * @return Relationship name
	 */
	public static final String getRelationshipAlternateItem(Context context) {
		return AlternateFrameworkUtil.getActualSchemaName(context, RELATIONSHIP_SYMBOLIC_ALTERNATE_ITEM);
	}
	
	protected static final String getAttributeAlternateScope(Context context) {
		return AlternateFrameworkUtil.getActualSchemaName(context, ATTRIBUTE_SYMBOLIC_ALTERNATE_CONTEXT_SCOPE);
	}
	
	/**
	 * Wraps the resolved scope attribute name as a selectable, "attribute[<name>]", so it can be
	 * appended to a path selectable.
	 */
	protected static final String getAttributeAlternateScopeSelectables(Context context) {
		return "attribute[" + getAttributeAlternateScope(context) + "]";
	}
	
	public static String getAttributeTitle(Context context) {
		return AlternateFrameworkUtil.getActualSchemaName(context, ATTRIBUTE_SYMBOLIC_V_NAME);
	}
	
	/**
	 * Returns alternate context path type name
	 * 
	 * @param context A Context object representing a user's session. Do not pass null.
	 * @return pathtype name
	 */
	public static final String getAlternateContextPathType(Context context) {
		return AlternateFrameworkUtil.getActualSchemaName(context, PATH_TYPE_SYMBOLIC_ALTERNATE_CONTEXT);
	}

	/**
	 * Selectables read from an alternate reference object. They follow its AlternateItem
	 * connection to the path of the alternate-context path type. The value, id and scope
	 * selectables are handed to AlternateContextService as id, value and scope.
	 */
	public static final String getPathTypeWithOwnerSelectableValue(Context context) {
		return "from[" + getRelationshipAlternateItem(context) + "].paths[" + getAlternateContextPathType(context) + "].path.value";
	}

	public static final String getPathTypeWithOwnerSelectableId(Context context) {
		return "from[" + getRelationshipAlternateItem(context) + "].paths[" + getAlternateContextPathType(context) + "].path.id";
	}

	/**
	 * Reads the scope attribute stored on that path, the attribute written by add() and
	 * addAlternateItemPath().
	 */
	private static final String getPathTypeContextParentAttributeSelectable(Context context) {
		return "from[" + getRelationshipAlternateItem(context) + "].paths[" + getAlternateContextPathType(context) + "].path."
				+ getAttributeAlternateScopeSelectables(context);
	}

	/**
	 * Only the default policy is resolved here. A customized policy takes effect only after
	 * setPolicy is called.
	 */
	protected AlternateReferenceService(Context context) {
		policyName = getOOTBPolicy(context);
	}

	/**
	 * Creates a new alternate reference object titled after the primary item.
	 * 
	 * @param context A Context object representing a user's session. Do not pass null.
	 * @param attributeSelect Primary item data providing its name and vault.
	 * @return created alternate object.
	 * @throws MatrixException
	 */
	protected final BusinessObject create(Context context, BusinessObjectWithSelect attributeSelect) throws MatrixException {
		// Every call takes a fresh unique name, and the revision is always "A". attributeSelect
		// must already hold the "attribute[PLMEntity.V_Name]" and "vault" selections, otherwise
		// the title and vault are built from whatever getSelectData returns.
		String alternateReferenceName = KernelService.getUniqueNameForAlternateReferenceObj(context);
		// A primary item named Bracket gives the title "Interchangeability for Bracket".
		String title = "Interchangeability for " + attributeSelect.getSelectData("attribute[PLMEntity.V_Name]");
		AttributeList attributeList = KernelService.getAttributeList(getAttributeTitle(context), title);
		BusinessObject alternateRef = new BusinessObject(getAlternateReferenceType(context), alternateReferenceName,
				ALTERNATE_REFERENCE_REVISION, attributeSelect.getSelectData("vault"));
		// The object is created under the held policy and the session's active organization and
		// project.
		alternateRef.create(context, getPolicy(context), null, attributeList, PersonUtil.getActiveOrganization(context),
				PersonUtil.getActiveProject(context));
		return alternateRef;
	}
	
	/**
	 * Clones alternate object.
	 * 
	 * @param context A Context object representing a user's session. Do not pass null.
	 * @param srcAlternateReference Source alternate object.
	 * @param primaryItem target primary item
	 * @param attributeSelect Attributes to be cloned from source.
	 * @return cloned alternate object.
	 * @throws AlternateFrameworkException
	 * @throws MatrixException
	 */
	protected final BusinessObject clone(Context context, BusinessObject srcAlternateReference, BusinessObject primaryItem,
			BusinessObjectWithSelect attributeSelect) throws AlternateFrameworkException, MatrixException {
		// The clone gets a new unique name, revision "A", and the vault taken from attributeSelect
		// rather than from the source object.
		String alternateReferenceName = KernelService.getUniqueNameForAlternateReferenceObj(context);
		BusinessObject clonedAlternateRef = srcAlternateReference.clone(context, (Visuals) null, alternateReferenceName, ALTERNATE_REFERENCE_REVISION,
				attributeSelect.getSelectData("vault"), false, false, false, PersonUtil.getActiveOrganization(context),
				PersonUtil.getActiveProject(context));
		// The clone is attached here to the target primary item passed in, not to the source
		// reference's primary item.
		addPrimaryItem(context, primaryItem, clonedAlternateRef);

		return clonedAlternateRef;
	}

	/**
	 * Connects alternate reference to primary item
	 * 
	 * @param context A Context object representing a user's session. Do not pass null.
	 * @param primaryItem primary item business object
	 * @param alternateRef alternate business object
	 * @return Relationship object
	 * @throws MatrixException
	 */
	protected final Relationship addPrimaryItem(Context context, BusinessObject primaryItem, BusinessObject alternateRef)
			throws MatrixException {
		// The connection goes from the alternate reference to the primary item. The
		// "from[AlternateOf].to.physicalid" selectable depends on this direction.
		return KernelService.connect(context, alternateRef, primaryItem, getRelationshipAlternateOf(context));
	}

	/**
	 * Connects alternate reference to alternate item
	 * 
	 * @param context
	 * @param alternateRef
	 * @param alternateItem
	 * @param relAttrValues
	 * @return Relationship object
	 * @throws MatrixException
	 */
	protected final Relationship addAlternateItem(Context context, BusinessObject alternateRef, BusinessObject alternateItem,
			Map<String, String> relAttrValues) throws MatrixException {
		// The connection goes from the alternate reference to the alternate item, matching the
		// "from[AlternateItem].to" selectables.
		return KernelService.connect(context, alternateRef, alternateItem, getRelationshipAlternateItem(context));
	}

	/**
	 * 
	 * Returns a list of all the alternates (instances of IAlternateItemInfo) of an alternate reference object
	 * 
	 * @param context A Context object representing a user's session. Do not pass null.
	 * @param alternateRef Alternate Reference business object
	 * @param excludeSubstitutes
	 * @param srchParams
	 * @return
	 * @throws MatrixException
	 */
	protected final List<IAlternateItemInfo> getAltSubItems(Context context, BusinessObject alternateRef, boolean excludeSubstitutes,
			Hashtable<String, Object> srchParams) throws MatrixException {
		// The four-argument overload expands along AlternateOf. Each target is read with the full
		// alternate-item selectable set.
		ExpansionIterator itemsExpItr = getItemsExpansionIterator(context, alternateRef, new StringList(getAlternateItemObjectSelects(context)),
				getAlternateItemRelSelects(context));
		List<IAlternateItemInfo> itemsInfoList = new ArrayList<>();
		final StringList alternatePartIds = new StringList();
		try {
			while (itemsExpItr.hasNext()) {
				RelationshipWithSelect relData = itemsExpItr.next();
				BusinessObjectWithSelect altItemInfo = relData.getTarget();
				AlternateItemInfo_DBSelect info = getAlternateItemInfo(context, altItemInfo, relData, excludeSubstitutes, srchParams);
				// A null result means there is no usable alternate item or the item was filtered
				// out as a substitute. Such entries are dropped, and their ids are not collected.
				if (null != info) {
					itemsInfoList.add(info);
					alternatePartIds.add(info.getAlternatePhysicalId());
				}
			}
		} finally {
			// Closed in finally so the iterator is released even when building an item info
			// throws.
			itemsExpItr.close();
		}
		// The physical ids of the kept items go back to the caller under
		// "AlternateItemPhysicalId". If nothing was kept, an empty list is stored. With a null
		// srchParams the ids are discarded.
		if (null != srchParams) {
			srchParams.put("AlternateItemPhysicalId", alternatePartIds);
		}
		return itemsInfoList;
	}

	/**
	 * Return information about an Alternate item along with quick links objects of an Alternate Reference object.
	 * 
	 * @param context A Context object representing a user's session. Do not pass null.
	 * @param altRef Interchangeable Reference business object
	 * @return An {@link IAlternateItemInfo} object matching the requested information
	 * @throws MatrixException If operation fails
	 */
	public static final IAlternateItemInfo getAlternateReferenceInfo(Context context, BusinessObject altRef)
			throws MatrixException {
		// No relationship data and no substitute filtering are used here. The result is null only
		// when the alternate item id is empty or "#DENIED!".
		BusinessObjectWithSelect objData = KernelService.getBusinessObjectInfo(context, altRef, getAlternateItemObjectSelects(context));

		return getAlternateItemInfo(context, objData, null, false, null);
	}

	protected static final AlternateItemInfo_DBSelect getAlternateItemInfo(Context context,
			BusinessObjectWithSelect altItemInfo, RelationshipWithSelect relData, boolean excludeSubstitutes,
			Hashtable<String, Object> srchParams) {
		// An empty alternate item id, or the literal "#DENIED!", yields null instead of an item
		// info.
		if (!AlternateFrameworkUtil.isNullOrEmpty(altItemInfo.getSelectData(getAlternateItemObjectIdSelectable(context)))
				&& !"#DENIED!".equals(altItemInfo.getSelectData(getAlternateItemObjectIdSelectable(context)))) {
			AlternateContextService acsData = new AlternateContextService(
					altItemInfo.getSelectData(getPathTypeWithOwnerSelectableId(context)),
					altItemInfo.getSelectData(getPathTypeWithOwnerSelectableValue(context)),
					altItemInfo.getSelectData(getPathTypeContextParentAttributeSelectable(context)));

			// The key is compared case-insensitively with "True". A missing key or a null
			// srchParams counts as false.
			boolean searchForInstance = null == srchParams ? false
					: "True".equalsIgnoreCase((String) srchParams.get("IncludeReferenceSubstitute"));
			// Filtering applies only when excludeSubstitutes is set. Without instance search every
			// substitute is dropped. With it, only instance substitutes are dropped.
			if (excludeSubstitutes && !searchForInstance && acsData.isSubstitute()) {
				return null;
			} else if (excludeSubstitutes && searchForInstance && acsData.isSubstitute_Instance()) {
				return null;
			} else {
				return new AlternateItemInfo_DBSelect(altItemInfo.getSelectData(getPrimaryItemIDSelectable(context)),
						altItemInfo.getSelectData(getAlternateItemObjectIdSelectable(context)),
						altItemInfo.getSelectData(getAlternateItemObjectCurrentSelectable(context)), acsData, altItemInfo,
						relData);
			}
		} else {
			return null;
		}
	}

	/**
	 * getAlternateItemInfo reads these selectables. Anything it reads must also be listed here, or
	 * it comes back without data.
	 */
	protected static final String[] getAlternateItemObjectSelects(Context context) {
		return new String[] { "physicalid", "attribute[V_Name]", "current",
				getAlternateItemObjectIdSelectable(context), getAlternateItemObjectCurrentSelectable(context),
				getPathTypeWithOwnerSelectableValue(context), getPathTypeWithOwnerSelectableId(context),
				getPathTypeContextParentAttributeSelectable(context), getPrimaryItemIDSelectable(context),
				getAlternateOfConectionIDSelectable(context), getAlternateItemConectionIDSelectable(context) };
	}

	protected static final StringList getAlternateItemRelSelects(Context context) {
		return new StringList(new String[] { "physicalid" });
	}

	/**
	 * The physical id at the "to" end of AlternateItem. It serves both as the presence check and
	 * as the alternate physical id.
	 */
	public static final String getAlternateItemObjectIdSelectable(Context context) {
		return "from[" + getRelationshipAlternateItem(context) + "].to.physicalid";

	}

	private static final String getAlternateItemObjectCurrentSelectable(Context context) {
		return "from[" + getRelationshipAlternateItem(context) + "].to.current";
	}

	private static String getPrimaryItemIDSelectable(Context context) {
		return "from[" + getRelationshipAlternateOf(context) + "].to.physicalid";
	}

	private static String getAlternateOfConectionIDSelectable(Context context) {
		return "from[" + getRelationshipAlternateOf(context) + "].physicalid";
	}

	private static String getAlternateItemConectionIDSelectable(Context context) {
		return "from[" + getRelationshipAlternateItem(context) + "].physicalid";
	}

	/**
	 * Retrieves expansion iterator to get the items of an alternate reference (primary assembly item or alternate item)
	 * 
	 * @param context
	 * @param srcAlternateReference
	 * @param objSelect
	 * @param relSelect
	 * @return an expansion iterator object
	 * @throws MatrixException
	 */
	protected final ExpansionIterator getItemsExpansionIterator(Context context, BusinessObject srcAlternateReference, StringList objSelect,
			StringList relSelect) throws MatrixException {
		// Defaults the expansion to the AlternateOf relationship.
		return getItemsExpansionIterator(context, srcAlternateReference, getRelationshipAlternateOf(context), objSelect, relSelect);
	}

	/**
	 * Retrieves expansion iterator to get the items of an alternate reference (primary assembly item or alternate item)
	 * 
	 * @param context
	 * @param srcAlternateReference
	 * @param qualifiedRelationshipName
	 * @param objSelect
	 * @param relSelect
	 * @return an expansion iterator object
	 * @throws MatrixException
	 */
	protected final ExpansionIterator getItemsExpansionIterator(Context context, BusinessObject srcAlternateReference,
			String qualifiedRelationshipName, StringList objSelect, StringList relSelect) throws MatrixException {
		return KernelService.expandTo(context, srcAlternateReference, qualifiedRelationshipName, objSelect, relSelect, null, null);
	}
	
	/**
	 * A non-empty customized policy for the reference type replaces the held policy. Otherwise the
	 * held value is kept. Once replaced, it is never reset to the default on this instance.
	 */
	protected final void setPolicy(Context context)throws MatrixException{
		String customPolicy = AlternateFrameworkUtil.getCustomizedPolicy(context, getAlternateReferenceType(context));
		if(AlternateFrameworkUtil.isNotNullAndNotEmpty(customPolicy)) {
			policyName=customPolicy;
		}
	}
	
	private String getPolicy(Context context) {
		return policyName;
	}
}
