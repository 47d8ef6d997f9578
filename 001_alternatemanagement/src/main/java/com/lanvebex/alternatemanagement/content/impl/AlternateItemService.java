package com.lanvebex.alternatemanagement.content.impl;

import com.lanvebex.alternatemanagement.content.datastorage.AlternateContextPathsService;
import com.lanvebex.alternatemanagement.content.datastorage.AlternateContextService;
import com.lanvebex.alternatemanagement.content.datastorage.AlternateReferenceService;
import com.lanvebex.alternatemanagement.content.datastorage.DataStorageService;
import com.lanvebex.alternatemanagement.content.dvo.AlternateItemInfo_UserSelect;
import com.lanvebex.alternatemanagement.content.exceptions.AlternateFrameworkException;
import com.lanvebex.alternatemanagement.content.kernel.KernelService;
import com.lanvebex.alternatemanagement.content.util.AlternateFrameworkUtil;
import com.lanvebex.alternatemanagement.services.IAlternateExtension;
import com.lanvebex.alternatemanagement.services.IAlternateItemInfo;
import com.lanvebex.alternatemanagement.services.IAlternateItemService;
import com.lanvebex.alternatemanagement.services.IDataStorageService;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.Context;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectItr;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Entry points of the alternate item service. Add, modify and carry-over validate against what
 * storage already holds before they write.
 */
public final class AlternateItemService extends AlternateItemServiceHelper implements IAlternateItemService {

	public AlternateItemService(Context context) throws MatrixException {
		super();
	}

	/**
	 * This service is used for adding Alternate Items for the given primary Item.
	 * 
	 * @param context           context of user
	 * @param apiInputMap       user input as JsonObject
	 * @param userOptions       options of the call
	 * @return Returns the result list of the added alternate items
	 * @throws AlternateFrameworkException exception related to Alternate Management
	 * @throws MatrixException             exception related to MQL
	 */
	@Override
	public final JsonArray add(Context context, JsonObject apiInputMap, Hashtable<String, Object> userOptions)
			throws AlternateFrameworkException, MatrixException {
		// Primary item
		String primaryItemPhysicalId = getPrimaryPhysicalId(context, apiInputMap);
		// Model
		String model = getModelPhysicalId(apiInputMap);
		// User selected instance
		String fixPhysicalId = getUserSelectedInstancePhyId(apiInputMap);
		// Symmetric
		boolean symmetric = isSymmetric(apiInputMap);

		// The primary object is fetched once and reused for validation, lookup of stored
		// alternates and the final store call.
		matrix.db.BusinessObject businessObjectForItem = KernelService.getBusinessObject(context,
				primaryItemPhysicalId);
		BusinessObjectWithSelect businessObjectWithSelect = KernelService.getBusinessObjectInfo(context,
				businessObjectForItem, getPrimaryItemSelectables(context));
		String primaryItemObjectId = businessObjectWithSelect.getSelectData("physicalid");

		IAlternateExtension alternateExtension = AlternateFrameworkUtil.getAlternateExtensions(context,
				primaryItemObjectId);
		// License and reservation are checked before any entry is read, so a failure here leaves
		// the input unprocessed.
		alternateExtension.checkLicense(context);
		checkReservedBy(context, businessObjectWithSelect);

		JsonArray apiInputList = getAlternateItemUserInput(apiInputMap);
		List<IAlternateItemInfo> addList = new ArrayList<>(apiInputList.size());
		IDataStorageService dataStorageService = new DataStorageService(context);
		// Existing alternates of the primary are read once, before the loop, and grouped by
		// alternate item object id. Items accepted earlier in this call are not in this map, so
		// duplicates inside the request rely on validateDuplicateEntry.
		Map<String, List<IAlternateItemInfo>> alternateReferenceAlternateItemTable = orderItToAlternateItems(
				dataStorageService.getItems(context, businessObjectForItem, false, null));
		Map<String, List<IAlternateItemInfo>> storedAlternateItemInfoMap = new HashMap<>();
		// Filled in step with addList, so index i of both lists refers to the same accepted entry.
		StringList alternateItemPhysicalIdList = new StringList(apiInputList.size());

		for (int apiInputIndex = 0; apiInputIndex < apiInputList.size(); apiInputIndex++) {
			JsonObject userInput = apiInputList.getJsonObject(apiInputIndex);

			String alternateItemPhysicalId = getAlternateItemPhysicalId(userInput);
			String alternateItemObjectId;
			matrix.db.BusinessObject businessObjectForAlternateItem = KernelService.getBusinessObject(context,
					alternateItemPhysicalId);
			BusinessObjectWithSelect alternateItemObjectWithSelect = KernelService
					.getBusinessObjectInfo(context, businessObjectForAlternateItem,
							new String[] { "physicalid", "current" });
			alternateItemObjectId = alternateItemObjectWithSelect.getSelectData("physicalid");

			String substitutePhysicalId = getSubstitutePhysicalId(userInput);

			boolean instance = isSubstituteInstance(userInput);

			// The compared ids are the physical ids returned by the database, not the raw input
			// strings.
			if (alternateItemObjectId.equals(primaryItemObjectId)) {
				throw new AlternateFrameworkException(AlternateFrameworkUtil.getDisplayPropertyValue(context,
						"AltSubManagment.Alternate.Validation.PrimaryAndAlternateIsSame"));
			}

			// Create the Alternate Context Service
			AlternateContextService alternateContextService = new AlternateContextService(context,
					substitutePhysicalId, model, instance, alternateExtension);

			String alternateItemState = alternateItemObjectWithSelect.getSelectData("current");

			AlternateItemInfo_UserSelect alternateItemInfo = new AlternateItemInfo_UserSelect(primaryItemObjectId,
					alternateItemObjectId, alternateItemState, alternateContextService);

			String alternateQualificationStatus = AlternateFrameworkUtil
					.getJsonStringValueForKey(userInput, "AlternateQualificationStatus");
			alternateItemInfo.setAlternateQualificationStatus(alternateQualificationStatus);

			// Skip the duplicates, whichever is already present.
			if (validateDuplicateEntry(storedAlternateItemInfoMap, alternateItemInfo)) {
				// A skipped duplicate is neither stored nor reported in the result.
				continue;
			}

			List<IAlternateItemInfo> storedAlternateItemList = getStoredAlternateItemInfoList(
					alternateReferenceAlternateItemTable, alternateItemObjectId);

			// Every entry is validated before the single store call below. An exception from any
			// entry therefore stores nothing from the batch.
			alternateExtension.validateAdd(context, primaryItemObjectId, fixPhysicalId, alternateItemInfo,
					storedAlternateItemList, null);

			addList.add(alternateItemInfo);
			alternateItemPhysicalIdList.add(alternateItemObjectId);
		}

		// One store call for the whole batch. It is made even when every entry was skipped and
		// addList is empty.
		dataStorageService.add(context, businessObjectForItem, addList, alternateExtension, businessObjectWithSelect,
				symmetric, null);

		// Callers that only need confirmation get a one-element array ["Success"], and the result
		// list is not built.
		if (buildGetResultForOtherServices(userOptions)) {
			JsonArrayBuilder objectArrayBuilder = Json.createArrayBuilder();
			objectArrayBuilder.add("Success");
			return objectArrayBuilder.build();
		}

		return buildResultList(context, addList, alternateItemPhysicalIdList, "Add", userOptions);
	}

	/**
	 * Returns the alternates of the primary item, narrowed to the given substitutes or reference
	 * substitute when either is present.
	 */
	@Override
	public final JsonArray getItems(Context context, JsonObject userInput, Hashtable<String, Object> userOptions)
			throws AlternateFrameworkException, MatrixException {

		String primaryItemPhysicalId = getPrimaryPhysicalId(context, userInput);
		matrix.db.BusinessObject businessObject = KernelService.getBusinessObject(context, primaryItemPhysicalId);

		// Check the License
		IAlternateExtension alternateExtension = AlternateFrameworkUtil.getAlternateExtensions(context,
				primaryItemPhysicalId);
		alternateExtension.checkLicense(context);

		IDataStorageService dataStorageService = new DataStorageService(context);

		JsonArray substitutes = getSubstitutePhysicalIds(userInput);
		// An empty substitute list asks storage for the non-substituted list.
		boolean nonSubstitutedList = (substitutes.size() == 0);

		String referenceSubstitutePhysicalId = getReferenceSubstitutePhysicalId(userInput);

		// This hashtable carries options into the storage call and receives its output.
		// "AlternateItemPhysicalId" is read back from it when the result is built.
		Hashtable<String, Object> hashtable = new Hashtable<>();
		if (AlternateFrameworkUtil.isNotNullAndNotEmpty(referenceSubstitutePhysicalId)) 
		{
			hashtable.put("IncludeReferenceSubstitute", "True");
		}

		List<IAlternateItemInfo> alternateItems = dataStorageService.getItems(context, businessObject,
				nonSubstitutedList, hashtable);

		// Filtering is applied only when substitutes or a reference substitute were given.
		// Otherwise the storage list is returned as read.
		if (!nonSubstitutedList || AlternateFrameworkUtil.isNotNullAndNotEmpty(referenceSubstitutePhysicalId)) 
		{
			alternateItems = getApplicableAlternateList(context, alternateItems, primaryItemPhysicalId, userInput, hashtable);
		}

		return buildResultList(context, alternateItems, (StringList) hashtable.get("AlternateItemPhysicalId"), "Get",userOptions);
	}

	/**
	 * This service is used for retrieving all Alternate Items of given Item.
	 * 
	 * @param context           context of user
	 * @param apiInputMap       user input as JsonObject
	 * @param userOptions       options of the call
	 * @return Returns all alternate items of given item
	 * @throws AlternateFrameworkException exception related to Alternate Management
	 * @throws MatrixException             exception related to MQL
	 */
	@Override
	public final JsonArray getAllAlternateItems(Context context, JsonObject apiInputMap,
			Hashtable<String, Object> userOptions) throws AlternateFrameworkException, MatrixException {
		String userSelectedPhysicalId = getPrimaryPhysicalId(context, apiInputMap);
		matrix.db.BusinessObject businessObject = KernelService.getBusinessObject(context, userSelectedPhysicalId);
		IDataStorageService dataStorageService = new DataStorageService(context);
		Hashtable<String, Object> hashtable = new Hashtable<>();
		// false requests the full list. The hashtable collects the alternate item ids used in the
		// result.
		List<IAlternateItemInfo> alternateItems = dataStorageService.getItems(context, businessObject, false, hashtable);
		return buildResultList(context, alternateItems, (StringList) hashtable.get("AlternateItemPhysicalId"), "Get",userOptions);
	}

	/**
	 * This service is used for removing Alternate item relationship or Substitute
	 * Context based on Alternate Referencing given.
	 * 
	 * @param context           context of user
	 * @param apiInputMap       user input as JsonObject
	 * @param userOptions       options of the call
	 * @return Returns the result of the operation
	 * @throws AlternateFrameworkException exception related to Alternate Management
	 * @throws MatrixException             exception related to MQL
	 */
	@Override
	public final int remove(Context context, JsonObject apiInputMap, Hashtable<String, Object> userOptions)
			throws AlternateFrameworkException, MatrixException {
		// approve and obsolete pass their own operation codes, and performOperation tells them
		// apart only by this value.
		return performOperation(context, apiInputMap,
				OPERATION_REMOVE, userOptions);
	}

	/**
	 * This service is used for approving Alternate item relationship for the given
	 * Substitute Context (Model or Fix).
	 * 
	 * @param context           context of user
	 * @param apiInputMap       user input as JsonObject
	 * @param userOptions       options of the call
	 * @return Returns the result of the operation
	 * @throws AlternateFrameworkException exception related to Alternate Management
	 * @throws MatrixException             exception related to MQL
	 */
	@Override
	public final int approve(Context context, JsonObject apiInputMap, Hashtable<String, Object> userOptions)
			throws AlternateFrameworkException, MatrixException {
		return performOperation(context, apiInputMap,
				OPERATION_QUALIFY, userOptions);
	}

	/**
	 * This service is used for obsoleting Alternate item relationship for the given
	 * Substitute Context (Model or Fix).
	 * 
	 * @param context           context of user
	 * @param apiInputMap       user input as JsonObject
	 * @param userOptions       options of the call
	 * @return Returns the result of the operation
	 * @throws AlternateFrameworkException exception related to Alternate Management
	 * @throws MatrixException             exception related to MQL
	 */
	@Override
	public final int obsolete(Context context, JsonObject apiInputMap, Hashtable<String, Object> userOptions)
			throws AlternateFrameworkException, MatrixException {
		return performOperation(context, apiInputMap,
				OPERATION_OBSOLETE, userOptions);
	}

	/**
	 * This service is used for modifying Propose for value of Alternate item
	 * relationship for the given Substitute Context (Model or Fix) or All.
	 * 
	 * @param context           context of user
	 * @param apiInputMap       user input as JsonObject
	 * @param userOptions       options of the call
	 * @return Returns 0 if success
	 * @throws AlternateFrameworkException exception related to Alternate Management
	 * @throws MatrixException             exception related to MQL
	 */
	@Override
	public final int modifyProposedFor(Context context, JsonObject apiInputMap, Hashtable<String, Object> userOptions)
			throws AlternateFrameworkException, MatrixException {
		// Primary item
		String primaryItemPhysicalId = getPrimaryPhysicalId(context, apiInputMap);
		// User selected instance
		String fixPhysicalId = getUserSelectedInstancePhyId(apiInputMap);

		String model = getModelPhysicalId(apiInputMap);

		matrix.db.BusinessObject businessObjectForItem = KernelService.getBusinessObject(context,
				primaryItemPhysicalId);

		BusinessObjectWithSelect businessObjectWithSelect = KernelService.getBusinessObjectInfo(context,
				businessObjectForItem, getPrimaryItemSelectables(context));
		// Reservation and license are both checked before any entry is processed.
		checkReservedBy(context, businessObjectWithSelect);
		String primaryItemObjectId = businessObjectWithSelect.getSelectData("physicalid");

		IAlternateExtension alternateExtension = AlternateFrameworkUtil.getAlternateExtensions(context,
				primaryItemObjectId);
		alternateExtension.checkLicense(context);

		JsonArray apiInputList = getAlternateItemUserInput(apiInputMap);
		for (int apiInputIndex = 0; apiInputIndex < apiInputList.size(); apiInputIndex++) {
			JsonObject userInput = apiInputList.getJsonObject(apiInputIndex);
			// alternateReferenceId
			String alternateReferenceId = AlternateFrameworkUtil.getJsonStringValueForKey(userInput,
					"AlternateReferencePhysicalId");
			String alternateItemPhysicalId = getAlternateItemPhysicalId(userInput);
			String substitutePhysicalId = getSubstitutePhysicalId(userInput);
			// from[...].physicalid selects the physical ids of the AlternateOf and AlternateItem
			// relationships leaving the reference. modifyProposeFor receives those relationship
			// ids, not object ids.
			String alternateOfSelectable = "from[" + AlternateReferenceService.getRelationshipAlternateOf(context)
					+ "].physicalid";
			String alternateItemSelectable = "from[" + AlternateReferenceService.getRelationshipAlternateItem(context)
					+ "].physicalid";
			String[] selectables = { "current", alternateOfSelectable, alternateItemSelectable,
					"policy" };

			matrix.db.BusinessObject businessObjectForAlternateReference = KernelService.getBusinessObject(context,
					alternateReferenceId);
			BusinessObjectWithSelect alternateReferenceObjectWithSelect = KernelService
					.getBusinessObjectInfo(context, businessObjectForAlternateReference, selectables);
			matrix.db.BusinessObject businessObjectForAlternateItem = KernelService.getBusinessObject(context,
					alternateItemPhysicalId);
			BusinessObjectWithSelect alternateItemObjectWithSelect = KernelService
					.getBusinessObjectInfo(context, businessObjectForAlternateItem,
							new String[] { "physicalid", "current" });
			String alternateItemObjectId = alternateItemObjectWithSelect
					.getSelectData("physicalid");

			String alternateItemPolicy = alternateReferenceObjectWithSelect
					.getSelectData("policy");
			String alternateItemState = alternateReferenceObjectWithSelect
					.getSelectData("current");
			String proposedMaturityStateName = AlternateFrameworkUtil.getProposedMaturityStateName(context,
					alternateItemPolicy);

			// Policy and state are read from the alternate reference object, not from the
			// alternate item. Propose-for may change only while the reference is in the proposed
			// maturity state of its own policy.
			if (!proposedMaturityStateName.equals(alternateItemState)) {
				throw new AlternateFrameworkException(
						AlternateFrameworkUtil.getDisplayPropertyValue(context,
								"AltSubManagment.AlternateOrSubstitute.Validation.AlternateItemNotInWorkStateToProposeforotherusage"));
			}

			// Modify Propose For
			IDataStorageService dataStorageService = new DataStorageService(context);
			// Storage is re-read for every entry, so each entry sees what earlier entries in the
			// same call already changed.
			Map<String, List<IAlternateItemInfo>> alternateReferenceAlternateItemTable = orderItToAlternateItems(
					dataStorageService.getItems(context, businessObjectForItem, false, null));

			List<IAlternateItemInfo> storedAlternateItemList = getStoredAlternateItemInfoList(
					alternateReferenceAlternateItemTable, alternateItemObjectId);
			Map<String, IAlternateItemInfo> alternateContextAlternateItem = getAlternateItemInfoInMap(
					storedAlternateItemList);

			// Stored items of this alternate are keyed by alternate reference object id, so the
			// input AlternateReferencePhysicalId picks the entry being modified.
			IAlternateItemInfo alternateItemInfo = alternateContextAlternateItem.get(alternateReferenceId);
			AlternateContextService existingContext = alternateItemInfo.getAlternateContextService();
			// Proposefor is read from the top-level input, so one value applies to every entry in
			// the list.
			String proposeForValue = AlternateFrameworkUtil
					.getJsonStringValueForKey(apiInputMap, "Proposefor");

			// A null context stands for "propose for all" and is passed that way to
			// modifyProposeFor.
			AlternateContextService alternateContextService = null;
			if ("ProposeforAll".equals(proposeForValue)) {
				// No substitute context exists for proposed for all
			} else {
				alternateContextService = new AlternateContextService(context, substitutePhysicalId, model,
						isSubstituteInstance(userInput), alternateExtension);
			}

			// Check whether the substitute context is forbidden on the parents of the
			// given item; an alternate proposed for all again has no parent to check
			if (existingContext.isAlternate()) {
				if (alternateContextService != null) {
					String substitutePathsParentPhysicalId = alternateContextService.getParentContext()
							.getPhysicalId();
					alternateExtension.validateForbidParentRevisionForAltUsage(context, substitutePathsParentPhysicalId);
				}
			}
			else if("ProposeforAll".equals(proposeForValue)) {
				// Propose-for-all is accepted only when this alternate item has exactly one stored
				// reference on the primary item.
				if (alternateContextAlternateItem.size() != 1) {
					String errorMessage = AlternateFrameworkUtil.getDisplayPropertyValue(context,	"AltSubManagment.AlternateOrSubstitute.Validation.ProposedForHasMultipleItems");
					throw new AlternateFrameworkException(errorMessage);	
				}
			} else if ("ProposeforReference".equals(proposeForValue)) {
				// The new context is validated as if it were a fresh add. Only the other
				// references of the same alternate item are compared, so the modified reference
				// does not conflict with itself.
				IAlternateItemInfo alternateItemInfoNew = new AlternateItemInfo_UserSelect(primaryItemObjectId,
						alternateItemObjectId, alternateItemObjectWithSelect.getSelectData("current"),
						alternateContextService);

				alternateExtension.validateAdd(context, primaryItemObjectId, fixPhysicalId, alternateItemInfoNew,
						getStoredAlternateItemInfoListProposeFor(alternateContextAlternateItem,
								alternateReferenceId),
						null);
			}

			// Any Proposefor value other than the two handled above, on a non-alternate context,
			// goes straight to the update with no extra validation.
			dataStorageService.modifyProposeFor(context,
					alternateReferenceObjectWithSelect.getSelectData(alternateOfSelectable),
					alternateReferenceObjectWithSelect.getSelectData(alternateItemSelectable),
					alternateContextService, null);

		}
		// Always 0. Failures surface only as exceptions.
		return 0;
	}

	/**
	 * This service is used for removing all alternates for the given Primary Item
	 * physical id.
	 * 
	 * @param context           context of user
	 * @param primaryItemObjectId physical id of the Primary Item
	 * @param userOptions       options of the call
	 * @return Returns 0 if success
	 * @throws AlternateFrameworkException exception related to Alternate Management
	 * @throws MatrixException             exception related to MQL
	 */
	@Override
	public final int deleteAllAlternates(Context context, String primaryItemObjectId, Hashtable<String, Object> userOptions)
			throws AlternateFrameworkException, MatrixException {
		// The given id is looked up as a physical id. userOptions is passed unchanged to storage.
		matrix.db.BusinessObject businessObjectForItem = KernelService.getBusinessObject(context,
				primaryItemObjectId);
		IDataStorageService dataStorageService = new DataStorageService(context);
		dataStorageService.deleteAllAlternates(context, businessObjectForItem, userOptions);

		return 0;
	}

	/**
	 * This service is used for obtaining Variability context Alternate Item info.
	 * 
	 * @param context           context of user
	 * @param userInput         user input containing the reference ids
	 * @return Returns the physical ids of the given objects that are alternates
	 * @throws AlternateFrameworkException exception related to Alternate Management
	 * @throws MatrixException             exception related to MQL
	 */
	public static final JsonObject getAlternateInfo(Context context, JsonObject userInput)
			throws AlternateFrameworkException, MatrixException {
		// Returns an object whose keys are the given ids that are the target of an AlternateOf
		// relationship.
		JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
		JsonArray objectIds = userInput.getJsonArray("referenceIds");

		String[] paramObjIds = AlternateFrameworkUtil.getValues(objectIds);
		String alternateOfSelectable = "to[" + AlternateReferenceService.getRelationshipAlternateOf(context) + "]";

		BusinessObjectWithSelectItr businessObjectWithSelectItr = KernelService.getBusinessObjectInfo(context,
				paramObjIds, new StringList(
						new String[] { "physicalid", alternateOfSelectable }));

		while (businessObjectWithSelectItr.next()) {
			BusinessObjectWithSelect alternateItemReferenceObjectWithSelect = businessObjectWithSelectItr.obj();

			String alternateOf = alternateItemReferenceObjectWithSelect.getSelectData(alternateOfSelectable);
			// A to[...] selectable without a field returns "True" when at least one such
			// relationship exists.
			if ("True".equalsIgnoreCase(alternateOf)) {
				String alternateObjectId = alternateItemReferenceObjectWithSelect
						.getSelectData("physicalid");
				// The result maps each alternate's physical id to 1. Objects that are not
				// alternates are left out rather than mapped to 0.
				objectBuilder.add(alternateObjectId, 1);
			}
		}
		return objectBuilder.build();
	}

	/**
	 * This service is used for obtaining the user selected Primary Item info.
	 * 
	 * @param context           context of user
	 * @param userInput         user input as JsonObject
	 * @return Returns the user selected instance, context and primary item ids
	 * @throws MatrixException             exception related to MQL
	 */
	public static final JsonObject getUserSelectedPrimaryItemInfo(Context context, JsonObject userInput)
			throws MatrixException {
		JsonArray userSelectedPhysicalIdArray = getSubstitutePhysicalIds(userInput);
		String userSelectedPhysicalId = getPrimaryPhysicalId(context, userInput);

		String referenceObjectId = getReferenceSubstitutePhysicalId(userInput);
		String selRelationshipId = "logicalid";
		String selRelationshipFromId = "from.physicalid";
		String selRelationshipToId = "to.physicalid";

		JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
		JsonArrayBuilder alternateItemAliasBuilder = Json.createArrayBuilder();
		JsonArrayBuilder alternateItemBuilder = Json.createArrayBuilder();
		JsonArrayBuilder substituteContextAliasBuilder = Json.createArrayBuilder();

		StringList alternateItemAlias = new StringList();
		boolean userSelectedContextConfiguredProduct = false;

		if (userSelectedPhysicalIdArray.size() > 0) {

			RelationshipWithSelectItr relItr = KernelService.getRelationshipWithSelect(context,
					AlternateFrameworkUtil.getValues(userSelectedPhysicalIdArray),
					new String[] { selRelationshipId, selRelationshipFromId, selRelationshipToId });

			while (relItr.next()) {
				RelationshipWithSelect relationshipWithSelect = relItr.obj();
				// Only the first relationship returned sets the reference and primary ids. Its
				// from and to ends replace the values taken from the input.
				if (alternateItemAlias.isEmpty()) {
					referenceObjectId = relationshipWithSelect.getSelectData(selRelationshipFromId);
					userSelectedPhysicalId = relationshipWithSelect.getSelectData(selRelationshipToId);
				}
				// The logicalid of every returned relationship is collected, in iterator order.
				alternateItemAlias.add(relationshipWithSelect.getSelectData(selRelationshipId));
			}

			for (String physicalId : alternateItemAlias) {
				alternateItemAliasBuilder.add(physicalId);
			}
		}

		// The reference id may come from the input or from the first instance relationship above.
		if (AlternateFrameworkUtil.isNotNullAndNotEmpty(referenceObjectId)) {
			StringList substitutePhysicalIdList = new StringList();
			substitutePhysicalIdList.add(referenceObjectId);

			for (String physicalId : substitutePhysicalIdList) {
				substituteContextAliasBuilder.add(physicalId);
			}

			userSelectedContextConfiguredProduct = AlternateFrameworkUtil.isConfiguredProduct(context,
					referenceObjectId);
		}

		StringList alternateItemIdList = new StringList();
		// The primary revision list always holds exactly one id.
		alternateItemIdList.add(userSelectedPhysicalId);

		for (String physicalId : alternateItemIdList) {
			alternateItemBuilder.add(physicalId);
		}

		objectBuilder.add("UserSelectedInstanceLogicalPhyIdList", alternateItemAliasBuilder.build());
		objectBuilder.add("UserSelectedContextRevisionPhyIdList", substituteContextAliasBuilder.build());
		objectBuilder.add("UserSelectedPrimaryItemRevisionPhyIdList", alternateItemBuilder.build());
		objectBuilder.add("UserSelectedContextConfiguredProduct", userSelectedContextConfiguredProduct);
		// Both carry-over flags are always false in this result.
		objectBuilder.add("CarryOverAlternate", false);
		objectBuilder.add("CarryOverSubstitute", false);

		return objectBuilder.build();
	}

	/**
	 * This method is used for getting the Alternate Item Info from Alternate
	 * Reference and Alternate Item Map.
	 * 
	 * @param alternateReferenceAlternateItemTable Map containing Alternate
	 *                                             Reference as Key and Alternate
	 *                                             Items as Map
	 * @param alternateObjectId                    Alternate Object Id
	 * @return list of IAlternateItemInfo
	 */
	private List<IAlternateItemInfo> getStoredAlternateItemInfoList(
			Map<String, List<IAlternateItemInfo>> alternateReferenceAlternateItemTable, String alternateObjectId) {
		// A missing key yields a new empty list, so validateAdd never receives null. That list is
		// not put back into the map.
		List<IAlternateItemInfo> storedAlternateItemList = alternateReferenceAlternateItemTable.get(alternateObjectId);
		return storedAlternateItemList == null ? new ArrayList<IAlternateItemInfo>(0) : storedAlternateItemList;
	}

	/**
	 * This method is used for getting the Alternate Item Infos of the map except
	 * the one of the given Alternate Reference.
	 * 
	 * @param alternateContextAlternateItem Map containing Alternate Reference Id
	 *                                      as Key and Alternate Item Info as value
	 * @param alternateReferenceId          Alternate Reference Id to exclude
	 * @return list of IAlternateItemInfo
	 */
	private List<IAlternateItemInfo> getStoredAlternateItemInfoListProposeFor(
			Map<String, IAlternateItemInfo> alternateContextAlternateItem, String alternateReferenceId) {
		List<IAlternateItemInfo> storedAlternateItemList = new ArrayList<>();
		Iterator<String> alternateContextAlternateItemKeyItr = alternateContextAlternateItem.keySet().iterator();

		while (alternateContextAlternateItemKeyItr.hasNext()) {
			String alternateContextId = alternateContextAlternateItemKeyItr.next();

			// The reference being modified is left out, so it is not validated against itself. The
			// order of the remaining entries follows HashMap iteration and is unspecified.
			if (alternateReferenceId.equals(alternateContextId)) {
				continue;
			}

			storedAlternateItemList.add(alternateContextAlternateItem.get(alternateContextId));
		}
		return storedAlternateItemList;
	}

	/**
	 * This method is used for getting the Alternate Map from the list
	 * 
	 * @param storedAlternateItemList List of Alternate Info
	 * @return map containing IAlternateItemInfo with the Alternate Reference
	 *         object id as key
	 */
	private Map<String, IAlternateItemInfo> getAlternateItemInfoInMap(
			List<IAlternateItemInfo> storedAlternateItemList) {
		Map<String, IAlternateItemInfo> alternateContextAlternateItem = new HashMap<>();
		for (IAlternateItemInfo temp : storedAlternateItemList) {
			String alternateObjectId = temp.getAlternateReferenceObjectId();
			// If two infos share a reference id, the later one in the list replaces the earlier.
			alternateContextAlternateItem.put(alternateObjectId, temp);
		}
		return alternateContextAlternateItem;
	}
	
	/**
	 * This service is used for returning the list of parents(Primary Items) of the given Alternate Item physical id.
	 * Parents(Primary Items) can also be interpreted as the 'used in' Item of the given Alternate Item physical id.
	 *
	 * @param context            context of user
	 * @param userInput          user input as JsonObject
	 * @param userOptions        a Hashtable object.
	 * @return 					 array of IAlternateItemInfo
	 * @throws AlternateFrameworkException exception related to Alternate Management
	 * @throws MatrixException             exception related to MQL
	 */
	@Override
	public final JsonArray getPrimaryItems(Context context, JsonObject userInput, Hashtable<String, Object> userOptions) 
			throws AlternateFrameworkException, MatrixException {

		String alternateItemPhysicalId = getAlternateItemPhysicalId(userInput);
		matrix.db.BusinessObject businessObject = KernelService.getBusinessObject(context, alternateItemPhysicalId);
		IDataStorageService dataStorageService = new DataStorageService(context);
		Hashtable<String, Object> hashtable = new Hashtable<>();
		// Storage fills "PrimaryItemPhysicalId" in this hashtable. That entry is passed on as the
		// id list of the result.
		List<IAlternateItemInfo> primaryItems = dataStorageService.getPrimaryItems(context, businessObject, hashtable);
		return buildResultList(context, primaryItems, (StringList) hashtable.get("PrimaryItemPhysicalId"), "Get",userOptions);
	}

	/**
	 * Copies the non-obsolete alternate references of the primary item onto the substitute
	 * parent's duplicated paths. It returns 0 when done, and also when there is nothing to copy.
	 */
	@Override
	public final int carryOverAlternates(Context context, String primaryItemObjectId, String substitutePathsParentPhysicalId)
			throws AlternateFrameworkException, MatrixException {
        // Throwing execution error that the carryover operation has already been performed if the Variability Context is already created for the given Alternate Parent.
        if (AlternateContextPathsService.isAnyICObjectsPointingToPathsParent(context, substitutePathsParentPhysicalId)) {
            // A variability context already pointing at the substitute parent means the carry-over
            // has been done, so a second run is rejected before anything is copied.
            throw new AlternateFrameworkException(AlternateFrameworkUtil.getDisplayPropertyValue(context, "AltSubManagment.Alternate.Validation.CarryoverOperationAlreadyPerfomed"));
        }

        // The extension is resolved from the substitute parent, not from the primary item.
        IAlternateExtension tempAlternateExtensions = AlternateFrameworkUtil.getAlternateExtensions(context, substitutePathsParentPhysicalId);

        tempAlternateExtensions.checkLicense(context);

        tempAlternateExtensions.validateForbidParentRevisionForAltUsage(context, substitutePathsParentPhysicalId);

        // Mapping of the paths (Instance Context) that have been duplicated from the given Alternate Parent to the given Substitute Parent
        // <Key = Paths Instance Context, Value = Duplicated Paths Instance Context>
        Map<String, String> pathsMap = AlternateFrameworkUtil.getDuplicatedInstanceIds(context, primaryItemObjectId, substitutePathsParentPhysicalId);

        // Nothing has been duplicated, so there is nothing to carry over
        if (pathsMap.isEmpty()) {
            return 0;
        }

        // Fetches the Variability Context Information for all the Substitute Context present on the given Alternate Parent
        Map<String, AlternateContextService> alternateContextInfoMap = AlternateContextPathsService.getICObjectsPointingToPathsParent(context, primaryItemObjectId);

        // Execution ends here if above map is empty, because there is nothing to carry over
        if (alternateContextInfoMap.isEmpty()) {
            return 0;
        }

        AlternateContextService duplicatedPathAlternateContext;

        IDataStorageService dataStorageService = new DataStorageService(context);
        String policySelectable = "policy",
                currentSelectable = "current",
                organizationSelectable = "organization",
                projectSelectable = "project",
                vaultSelectable = "vault",
                physicalIdSelectable = "physicalid",
                toAlternateOfPhysicalIdSelectable = "from[" + AlternateReferenceService.getRelationshipAlternateOf(context) + "].to.physicalid",
                toAlternateItemPhysicalIdSelectable = "from[" + AlternateReferenceService.getRelationshipAlternateItem(context) + "].to.physicalid",
                titleSelectable = "attribute[" + AlternateReferenceService.getAttributeTitle(context) + "]";
        StringList selectableList = new StringList(new String[]{organizationSelectable, projectSelectable, vaultSelectable, physicalIdSelectable, toAlternateOfPhysicalIdSelectable, titleSelectable, currentSelectable, toAlternateItemPhysicalIdSelectable, policySelectable});
        // One batched query for all references, keyed by physicalid. The keys of
        // alternateContextInfoMap must be physical ids for the lookup below to find them.
        Map<String, BusinessObjectWithSelect> objectInfo = KernelService.getObjectInfo(context, alternateContextInfoMap.keySet().toArray(new String[0]), selectableList, physicalIdSelectable);

        BusinessObjectWithSelect bo;
        for (String objectId : alternateContextInfoMap.keySet()) {
            // Information of the Alternate Reference object along with its state
            bo = objectInfo.get(objectId);

            // References whose AlternateOf or AlternateItem target is empty or comes back as
            // "#DENIED!" are skipped and not cloned.
            if (AlternateFrameworkUtil.isNullOrEmpty(bo.getSelectData(toAlternateOfPhysicalIdSelectable)) || "#DENIED!".equals(bo.getSelectData(toAlternateOfPhysicalIdSelectable))
                    || AlternateFrameworkUtil.isNullOrEmpty(bo.getSelectData(toAlternateItemPhysicalIdSelectable)) || "#DENIED!".equals(bo.getSelectData(toAlternateItemPhysicalIdSelectable))) {
                continue;
            }

            // References in the obsolete state of their policy are not carried over.
            if (!isAlternateReferenceOKToCarryover(context, bo.getSelectData(policySelectable), bo.getSelectData(currentSelectable)))
                continue;

            AlternateContextService alternateContextService = alternateContextInfoMap.get(objectId);
            // Reset on every pass so a context from a previous reference is never reused.
            duplicatedPathAlternateContext = null;

            // Substitute instance -> context on the duplicated path; it is skipped if the path was not duplicated.
            // Substitute reference -> context on the given Substitute Parent.
            // Otherwise the context stays null.

            if (alternateContextService.isSubstitute_Instance()) {
                // pathsMap maps an original instance path to its duplicate. A path that was not
                // duplicated has no entry, and that reference is skipped.
                String duplicatedPathPhysicalId = pathsMap.get(alternateContextService.getInstanceContext().getPhysicalId());

                if (AlternateFrameworkUtil.isNullOrEmpty(duplicatedPathPhysicalId)) {
                    continue;
                }

                // The clone points at the duplicated instance path, with no model and no
                // extension.
                duplicatedPathAlternateContext = new AlternateContextService(context, duplicatedPathPhysicalId, null, true, null);
            } else if (alternateContextService.isSubstitute_Reference()) {
                // A reference-level substitute is re-pointed at the substitute parent itself.
                duplicatedPathAlternateContext = new AlternateContextService(context, substitutePathsParentPhysicalId, null, false, null);
            }

            // Cloning the Alternate Reference with the above received duplicatedPathAlternateContext
            dataStorageService.cloneAlternateReference(context, KernelService.getBusinessObject(context, objectId), KernelService.getBusinessObject(context, bo.getSelectData(toAlternateOfPhysicalIdSelectable)), bo, duplicatedPathAlternateContext);
        }
        return 0;
	}

	/**
	 * True for every state except the obsolete maturity state of the given policy.
	 */
	private boolean isAlternateReferenceOKToCarryover(Context ctx, String policy, String currentState) throws MatrixException {
        String maturityState = AlternateFrameworkUtil.getObsoleteMaturityStateName(ctx, policy);

        return !maturityState.equals(currentState);
    }
}
