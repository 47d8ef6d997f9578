/*
 * Shared helpers for services that manage alternate and substitute items: they read request fields
 * from JSON, decide which alternates apply to a given usage, turn item infos into JSON result
 * rows, and run remove, qualify and obsolete operations. performOperation runs a fixed chain:
 * reservation check on the primary item, license check, state validation of every alternate
 * reference, then one call to a data storage service. getApplicableAlternateList marks each item's
 * applicability flags in place. buildResultList then fetches display attributes for all ids in one
 * query and builds one row per item through getJsonEntryForUX. The grouping map used by
 * validateDuplicateEntry is owned and passed in by the caller.
 */
package com.lanvebex.alternatemanagement.content.impl;

import com.lanvebex.alternatemanagement.content.datastorage.AlternateReferenceService;
import com.lanvebex.alternatemanagement.content.datastorage.DataStorageService;
import com.lanvebex.alternatemanagement.content.exceptions.AlternateFrameworkException;
import com.lanvebex.alternatemanagement.content.kernel.KernelService;
import com.lanvebex.alternatemanagement.content.util.AlternateFrameworkUtil;
import com.lanvebex.alternatemanagement.services.IAlternateConfigurationExtension;
import com.lanvebex.alternatemanagement.services.IAlternateExtension;
import com.lanvebex.alternatemanagement.services.IAlternateItemInfo;
import com.lanvebex.alternatemanagement.services.IDataStorageService;
import com.lanvebex.alternatemanagement.services.IItemWithSelect;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.Context;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectItr;
import matrix.util.MatrixException;
import matrix.util.StringList;

abstract class AlternateItemServiceHelper {

    /**
     * Operation codes accepted by performOperation and validateAlternateReferences. Any other
     * value passes state validation without a check and triggers no storage action.
     */
    protected static final short OPERATION_REMOVE = 0;
    protected static final short OPERATION_QUALIFY = 1;
    protected static final short OPERATION_OBSOLETE = 2;

    protected static final String getPrimaryPhysicalId(Context ctx, JsonObject obj) throws MatrixException {
        return AlternateFrameworkUtil.getJsonStringValueForKey(obj, "PrimaryItemPhysicalId");
    }

    /**
     * Like the other single-key readers here, this delegates the lookup of a string value to
     * AlternateFrameworkUtil.
     */
    protected final String getUserSelectedInstancePhyId(JsonObject obj) throws MatrixException {
        return AlternateFrameworkUtil.getJsonStringValueForKey(obj, "UserSelectedInstancePhysicalId");
    }

    protected final boolean isSymmetric(JsonObject obj) throws MatrixException {
        // Case-insensitive, so "TRUE" and "true" both count as symmetric. Any other value,
        // including a missing key, yields false.
        return "true".equalsIgnoreCase(AlternateFrameworkUtil.getJsonStringValueForKey(obj, "Symmetric"));
    }

    protected final String getModelPhysicalId(JsonObject obj) throws MatrixException {
        return AlternateFrameworkUtil.getJsonStringValueForKey(obj, "ModelPhysicalId");
    }

    protected final String getAlternateItemPhysicalId(JsonObject obj) {
        return AlternateFrameworkUtil.getJsonStringValueForKey(obj, "AlternateItemPhysicalId");
    }

    protected final JsonArray getAlternateItemUserInput(JsonObject obj) {
        return obj.getJsonArray("AlternateItemInfo");
    }

    /**
     * A missing key yields an empty array rather than null, so callers can test size() directly.
     */
    protected static final JsonArray getSubstitutePhysicalIds(JsonObject obj) {
        return obj.containsKey("SubstituteInstancePhysicalId") ? obj.getJsonArray("SubstituteInstancePhysicalId")
                : Json.createArrayBuilder().build();
    }

    protected static final String getReferenceSubstitutePhysicalId(JsonObject obj) {
        return AlternateFrameworkUtil.getJsonStringValueForKey(obj, "SubstituteReferencePhysicalId");
    }

    /**
     * Prefers the reference substitute id and falls back to the instance substitute id when the
     * reference id is null or empty. Example: reference "" and instance "X" returns "X".
     */
    protected static final String getSubstitutePhysicalId(JsonObject obj) {
        String refSubstitutePhysicalId = AlternateFrameworkUtil.getJsonStringValueForKey(obj,
                "SubstituteReferencePhysicalId");
        String instSubstitutePhysicalId = AlternateFrameworkUtil.isNullOrEmpty(refSubstitutePhysicalId)
                ? AlternateFrameworkUtil.getJsonStringValueForKey(obj, "SubstituteInstancePhysicalId")
                : AlternateFrameworkUtil.getJsonStringValueForKey(obj, "SubstituteReferencePhysicalId");
        return instSubstitutePhysicalId;
    }

    /**
     * Reads the instance key as a string. Any non-empty value marks the input as an instance
     * substitute.
     */
    protected static final boolean isSubstituteInstance(JsonObject obj) {
        return AlternateFrameworkUtil.isNotNullAndNotEmpty(
                AlternateFrameworkUtil.getJsonStringValueForKey(obj, "SubstituteInstancePhysicalId"));
    }

    /**
     * Uses the V_Name already selected on the item's business object when one is attached and
     * non-empty. Otherwise it queries V_Name directly from the alternate reference object.
     */
    private String getRefrenceTitle(Context ctx, IAlternateItemInfo ait) throws MatrixException {
        String refTitle = "";
        Object bobj = ait.getBusWithSelects();
        if (bobj instanceof BusinessObjectWithSelect) {
            refTitle =((BusinessObjectWithSelect) bobj).getSelectData("attribute[V_Name]");
        }

        if (AlternateFrameworkUtil.isNullOrEmpty(refTitle)) {
            refTitle = KernelService
                    .getBusinessObjectInfo(ctx,
                            KernelService.getBusinessObject(ctx, ait.getAlternateReferenceObjectId()),
                            new String[] { "attribute[V_Name]" })
                    .getSelectData("attribute[V_Name]");
        }

        return refTitle;

    }

    /**
     * Builds one result row for an item. The operationType only chooses the work-under-change
     * source. When isBuildResultForOtherService is true, display-only fields are left out and
     * withSelects is never read.
     */
    protected final JsonObjectBuilder getJsonEntryForUX(Context ctx, IAlternateItemInfo ait,
            BusinessObjectWithSelect withSelects, String operationType, boolean isBuildResultForOtherService)
            throws MatrixException {
        // The type of the alternate item is read here because it is needed later to resolve the
        // symbolic name behind both icon fields.
        BusinessObjectWithSelect alternateItem = KernelService.getBusinessObjectInfo(ctx,
                KernelService.getBusinessObject(ctx, ait.getAlternatePhysicalId()),
                new String[] { "type" });
        JsonObjectBuilder returnJson = Json.createObjectBuilder();
        returnJson.add("AlternateQualificationStatus", ait.getAlternateQualificationStatus());
        // An "Add" operation takes the work-under-change the user selected. Any other operation
        // uses the change-controlled value of the existing reference. A null from either source is
        // stored as an empty string so the JSON builder always gets a value.
        String workUnderCangeActionPhyId = "Add".equals(operationType)
                ? AlternateFrameworkUtil.getUserSelectedWorkUnderChange(ctx)
                : AlternateFrameworkUtil.getChangeControlledValue(ctx, ait.getAlternateReferenceObjectId());
        workUnderCangeActionPhyId = workUnderCangeActionPhyId == null ? "" : workUnderCangeActionPhyId;
        returnJson.add("AlternateItemPhysicalId", ait.getAlternatePhysicalId());
        returnJson.add("PrimaryItemPhysicalId", ait.getPrimaryItemPhysicalId());
        returnJson.add("WorkUnderChangeActionPhyId", workUnderCangeActionPhyId);
        String operation = "Alternate";
        String instanceExternalId = "";
        // Always reported as "Strict". No branch in this method changes it.
        String usageRevisionScope = "Strict";
        String parentContextName = "";
        String parentContextRevision = "";
        // For substitutes, an instance context means an instance substitute, whose parent name and
        // revision come from the "from" side of the instance relationship. Without an instance
        // context it is a reference substitute, and the name and revision are read from the parent
        // context object itself.
        if (ait.getAlternateContextService().isSubstitute()) {
            IItemWithSelect instanceContext = ait.getAlternateContextService().getInstanceContext();
            IItemWithSelect parentContext = ait.getAlternateContextService().getParentContext();
            if (instanceContext != null) {
                operation = "InstanceSubstitute";
                returnJson.add("InstanceContextPhysicalid", instanceContext.getPhysicalId());
                returnJson.add("InstanceContextLogicalid", instanceContext.getLogicalId());
                String Name = "from.attribute[PLMEntity.V_Name]";
                String revision = "from.revision";

                RelationshipWithSelect relwithSelect = KernelService.getRelationshipWithSelect(ctx,
                        instanceContext.getPhysicalId(),
                        new String[] { "attribute[PLMInstance.PLM_ExternalID]", Name, revision });
                parentContextName = relwithSelect.getSelectData(Name);
                parentContextRevision = relwithSelect.getSelectData(revision);
                instanceExternalId = relwithSelect.getSelectData("attribute[PLMInstance.PLM_ExternalID]");
            } else {
                operation = "ReferenceSubstitute";
                BusinessObjectWithSelect obj = KernelService.getBusinessObjectInfo(ctx,
                        KernelService.getBusinessObject(ctx, parentContext.getPhysicalId()), new String[] {
                                "attribute[PLMEntity.V_Name]", "revision" });
                parentContextName = obj.getSelectData("attribute[PLMEntity.V_Name]");
                parentContextRevision = obj.getSelectData("revision");
            }
            returnJson.add("ParentContextPhysicalid", parentContext.getPhysicalId());
            returnJson.add("ParentContextLogicalid", parentContext.getLogicalId());
            if (ait.getAlternateContextService().getModelContext() != null) {
                returnJson.add("ConfigContextPhysicalId",
                        ait.getAlternateContextService().getModelContext().getPhysicalId());
            }
            if (!isBuildResultForOtherService) {
                returnJson.add("ParentContextTitle", parentContextName);
                returnJson.add("ParentContextRevision", parentContextRevision);
            }
            if (!isBuildResultForOtherService) {
                returnJson.add("InstanceContextTitle", instanceExternalId);
            }
        } else if (isBuildResultForOtherService) {
            returnJson.add("ParentContextPhysicalid", "");
            returnJson.add("ParentContextLogicalid", "");
        }

        // Title, revision and part number come from the batch-fetched withSelects. The
        // applicability flags are rendered as "Yes" or "No" from the values set by
        // getApplicableAlternateList.
        if (!isBuildResultForOtherService) {
            returnJson.add("Title", withSelects.getSelectData("attribute[PLMEntity.V_Name]"));
            returnJson.add("revision", withSelects.getSelectData("revision"));
            returnJson.add("PartNumber", withSelects.getSelectData("attribute[EnterpriseExtension.V_PartNumber]"));
            returnJson.add("AlternateItemCurrentState", ait.getAlternateItemCurrentState());
            returnJson.add("Applicability", ait.isApplicable() ? "Yes" : "No");
            returnJson.add("InstanceSplitApplicability", ait.isInstanceSplitApplicable() ? "Yes" : "No");
            returnJson.add("UsageRevisionScope", usageRevisionScope);
        }
        String symbolicName = AlternateFrameworkUtil.getTypeSymbolicName(ctx,
                alternateItem.getSelectData("type"));
        returnJson.add("Operation", operation);
        returnJson.add("AlternateReferencePhysicalId", ait.getAlternateReferenceObjectId());
        returnJson.add("AlternateReferenceTitle", getRefrenceTitle(ctx, ait));
        
        // The same symbolic name gives the small icon and the large thumbnail.
        returnJson.add("Icon_Name",
                AlternateFrameworkUtil.getTypeIconBasedOnSize(ctx, "smallIcon", symbolicName));
        returnJson.add("Thumbnail_2d_Name",
                AlternateFrameworkUtil.getTypeIconBasedOnSize(ctx, "largeIcon", symbolicName));
        return returnJson;

    }

    /**
     * Sets the applicable flag on every input item. For items that are not applicable, it also
     * sets the instance-split flag. It returns the applicable items in input order, or all items
     * when other contexts are included. An empty or null input returns a new empty list without
     * resolving the extension.
     */
    protected final List<IAlternateItemInfo> getApplicableAlternateList(Context ctx,
            List<IAlternateItemInfo> alternateInfoList, String primaryItemPhysicalId, JsonObject jsonInput,
            Hashtable<String, Object> params) throws MatrixException {
        if (AlternateFrameworkUtil.getSize(alternateInfoList) == 0) {
            return new ArrayList<>();
        }
        IAlternateExtension alternateImpl = AlternateFrameworkUtil.getAlternateExtensions(ctx, primaryItemPhysicalId);
        JsonArray usgaeInstancephysicalIds = getSubstitutePhysicalIds(jsonInput);
        boolean isIncludeOtherContexts = isIncludeOtherContexts(jsonInput, params);
        String usagePhysicalId = null;
        StringList instanceObjectIds = new StringList();
        StringList instancePhysicalIds = new StringList();
        // When instance ids are given, the usage is the "from" end of the first relationship
        // returned. The isEmpty check is true only before the first add. Its logical and physical
        // ids are collected in parallel lists with matching positions.
        if (usgaeInstancephysicalIds.size() > 0) {
            RelationshipWithSelectItr relwithselItr = KernelService.getRelationshipWithSelect(ctx,
                    AlternateFrameworkUtil.getValues(usgaeInstancephysicalIds),
                    new String[] { "logicalid", "from.physicalid",
                            "physicalid" });
            while (relwithselItr.next()) {
                RelationshipWithSelect relwithsel = relwithselItr.obj();
                if (instanceObjectIds.isEmpty()) {
                    usagePhysicalId = relwithsel.getSelectData("from.physicalid");
                }
                instanceObjectIds.add(relwithsel.getSelectData("logicalid"));
                instancePhysicalIds.add(relwithsel.getSelectData("physicalid"));
            }
        } else {
            // Without instance ids, the usage falls back to the reference substitute id from the
            // request.
            usagePhysicalId = getReferenceSubstitutePhysicalId(jsonInput);
        }
        boolean isConfiguredContextPrd = AlternateFrameworkUtil.isConfiguredProduct(ctx, usagePhysicalId);
        StringList usageIds = new StringList(usagePhysicalId);
        // Hands the configured-product result to the extension as the string "true" or "false"
        // under a fixed key.
        Hashtable<String, Object> extendedParams = new Hashtable<String, Object>(1);
        extendedParams.put("ConfiguredContextProduct",
                isConfiguredContextPrd ? "true" : "false");
        List<IAlternateItemInfo> returnValue = new ArrayList<IAlternateItemInfo>();
        for (IAlternateItemInfo ait : alternateInfoList) {
            ait.setApplicable(alternateImpl.isApplicable(ctx, ait, usageIds, instancePhysicalIds, instanceObjectIds,
                    getModelPhysicalId(jsonInput), null, extendedParams));
            if (!ait.isApplicable()) {
                // Instance-split applicability is computed only for items that failed plain
                // applicability. For applicable items, the flag keeps whatever value it already
                // had.
                ait.setInstanceSplitApplicable(alternateImpl.isInstanceSplitApplicable(ctx, ait, usageIds,
                        instancePhysicalIds, instanceObjectIds, getModelPhysicalId(jsonInput), null, extendedParams));
            }
            if (ait.isApplicable() || isIncludeOtherContexts) {
                returnValue.add(ait);
            }
        }

        return returnValue;
    }

    /**
     * Returns one AlternateReferencePhysicalId per entry of the AlternateItemInfo array, in the
     * same order and with the same length.
     */
    protected final String[] getAlternateItemsForAuthoringoperations(Context ctx, JsonObject jsonObj) throws MatrixException {
        JsonArray alternateItemInfoArray = getAlternateItemUserInput(jsonObj);
        String[] alternateRefPids = new String[alternateItemInfoArray.size()];
        for (int i = 0; i < alternateItemInfoArray.size(); i++) {
            JsonObject entryObj = alternateItemInfoArray.getJsonObject(i);
            alternateRefPids[i] = AlternateFrameworkUtil.getJsonStringValueForKey(entryObj,
                    "AlternateReferencePhysicalId");
        }
        return alternateRefPids;
    }

    /**
     * Returns an empty array right away for an empty or null list. Otherwise one query fetches
     * display selects for all obids, keyed by physicalid. Each item is then matched to its data
     * through its alternate physical id, and the output order follows returnValue.
     */
    protected final JsonArray buildResultList(Context ctx, List<IAlternateItemInfo> returnValue, StringList obids,
            String operationType, Hashtable<String, Object> params) throws MatrixException {

        if (AlternateFrameworkUtil.getSize(returnValue) == 0) {
            return Json.createArrayBuilder().build();
        }
        JsonArrayBuilder builder = Json.createArrayBuilder();
        BusinessObjectWithSelectItr bwsItr = KernelService.getBusinessObjectInfo(ctx,
                obids.toArray(new String[0]),
                new StringList(new String[] { "attribute[PLMEntity.V_Name]", "revision",
                        "attribute[EnterpriseExtension.V_PartNumber]", "physicalid" }));
        Map<String, BusinessObjectWithSelect> bwsMap = new HashMap<String, BusinessObjectWithSelect>();
        while (bwsItr.next()) {
            BusinessObjectWithSelect obj = bwsItr.obj();
            bwsMap.put(obj.getSelectData("physicalid"), obj);
        }
        boolean isBuildResultForOtherService = buildGetResultForOtherServices(params);
        for (IAlternateItemInfo ait : returnValue) {
            BusinessObjectWithSelect withSelects = bwsMap.get(ait.getAlternatePhysicalId());
            builder.add(getJsonEntryForUX(ctx, ait, withSelects, operationType, isBuildResultForOtherService).build());
        }
        return builder.build();
    }

    /**
     * Fails only when the object is reserved and the reserver differs from the context user.
     * Reserved by the current user, or not reserved at all, passes.
     */
    protected final void checkReservedBy(Context ctx, BusinessObjectWithSelect withSelect)
            throws AlternateFrameworkException, MatrixException {
        String reservedBy = withSelect.getSelectData("reservedby");
        String reserved = withSelect.getSelectData("reserved");
        if ("True".equalsIgnoreCase(reserved) && !ctx.getUser().equals(reservedBy)) {
            String errorMsg = AlternateFrameworkUtil.getDisplayPropertyValue(ctx,
                    "AltSubManagment.AlternateOrSubstitute.Validation.Reservedby");
            // The message template may use either placeholder set: $1 and $4 take the name, $2 and
            // $5 the revision, and $3 and $6 the reserving user.
            errorMsg = errorMsg.replace("$1", withSelect.getSelectData("attribute[PLMEntity.V_Name]"))
                    .replace("$4", withSelect.getSelectData("attribute[PLMEntity.V_Name]"))
                    .replace("$2", withSelect.getSelectData("revision"))
                    .replace("$5", withSelect.getSelectData("revision"))
                    .replace("$3", reservedBy)
                    .replace("$6", reservedBy);
            throw new AlternateFrameworkException(errorMsg);

        }
    }

    /**
     * Order matters here: the reservation and license checks, and the state validation of every
     * reference, all run before any storage change. A failure therefore throws before anything is
     * removed, released or obsoleted. The return value is always 0.
     */
    protected final int performOperation(Context ctx, JsonObject jsonObj, short operation,
            Hashtable<String, Object> params) throws AlternateFrameworkException, MatrixException {
        String primaryItemPhysicalId = getPrimaryPhysicalId(ctx, jsonObj);
        BusinessObjectWithSelect primaryItemBusObj = KernelService.getBusinessObjectInfo(ctx,
                KernelService.getBusinessObject(ctx, primaryItemPhysicalId), getPrimaryItemSelectables(ctx));
        checkReservedBy(ctx, primaryItemBusObj);
        IAlternateExtension alternateImpl = AlternateFrameworkUtil.getAlternateExtensions(ctx, primaryItemPhysicalId);
        alternateImpl.checkLicense(ctx);

        String[] arrayOFAlternateReferenceIds = getAlternateItemsForAuthoringoperations(ctx, jsonObj);
        validateAlternateReferences(ctx, operation, arrayOFAlternateReferenceIds);

        IDataStorageService dataStorageService = new DataStorageService(ctx);
        IAlternateConfigurationExtension alternateConfigurationImplemantation = alternateImpl
                .getAlternateConfigurationExtension(ctx);

        // Remove runs the extension's own remove validation before deleting. Qualify goes straight
        // to release after the common state validation.
        if (operation == OPERATION_REMOVE) {

            alternateImpl.validateRemove(ctx, arrayOFAlternateReferenceIds, params);
            dataStorageService.remove(ctx, arrayOFAlternateReferenceIds, params);
        }

        else if (operation == OPERATION_QUALIFY) {
            dataStorageService.release(ctx, arrayOFAlternateReferenceIds, alternateImpl, params);

        }

        else if (operation == OPERATION_OBSOLETE) {
            // Obsolete alone requires a work-under-change when the configuration demands one. The
            // extension then validates before the storage call.
            validateWorkUnderChangeRequired(ctx, alternateConfigurationImplemantation);
            alternateImpl.validateObsolete(ctx, arrayOFAlternateReferenceIds, params);
            dataStorageService.obsolete(ctx, arrayOFAlternateReferenceIds, alternateImpl, params);
        }

        return 0;
    }

    /**
     * These selects cover the fields checkReservedBy reads (name, revision, reservedby, reserved),
     * as well as ownership fields.
     */
    protected final String[] getPrimaryItemSelectables(Context ctx) {
        return new String[] { "physicalid", "vault", "organization", "project",
                "attribute[PLMEntity.V_Name]", "revision",
                "reservedby", "reserved" };

    }

    /**
     * Groups items by alternate physical id. Each list keeps the input order, so an id that
     * appears twice maps to a two-element list.
     */
    protected final Map<String, List<IAlternateItemInfo>> orderItToAlternateItems(
            List<IAlternateItemInfo> alternateSubReferenceList) {
        Map<String, List<IAlternateItemInfo>> alternateSubReferenceMap = new HashMap<String, List<IAlternateItemInfo>>();
        List<IAlternateItemInfo> aisubList = null;
        for (IAlternateItemInfo aisub : alternateSubReferenceList) {
            aisubList = alternateSubReferenceMap.get(aisub.getAlternatePhysicalId());
            if (aisubList == null) {
                aisubList = new ArrayList<IAlternateItemInfo>(1);
                alternateSubReferenceMap.put(aisub.getAlternatePhysicalId(), aisubList);
            }
            aisubList.add(aisub);
        }
        return alternateSubReferenceMap;
    }

    /**
     * Loads the current state and policy for every reference in one query and compares the state
     * with the policy's named maturity states. Qualify and remove require the "Proposed" state,
     * and obsolete requires "Qualified". The first mismatch throws a message built from the
     * alternate item that the reference points to.
     */
    private void validateAlternateReferences(Context ctx, short operation, String[] arrayOFAlternateReferenceIds)
            throws AlternateFrameworkException, MatrixException {
        StringList objectSelects = new StringList();
        String alternateItemObjectIdSelectable = AlternateReferenceService.getAlternateItemObjectIdSelectable(ctx);
        objectSelects.add(alternateItemObjectIdSelectable);
        objectSelects.add("current");
        objectSelects.add("physicalid");
        objectSelects.add("policy");
        BusinessObjectWithSelectItr bwsItr = KernelService.getBusinessObjectInfo(ctx, arrayOFAlternateReferenceIds,
                objectSelects);
        while (bwsItr.next()) {
            BusinessObjectWithSelect alternateReference = bwsItr.obj();
            Map<String, String> maturityStates = AlternateFrameworkUtil.getICObjectMaturityStateInfo(ctx,
                    alternateReference.getSelectData("policy"));

            if (operation == OPERATION_QUALIFY) {
                if (!maturityStates.get("Proposed")
                        .equals(alternateReference.getSelectData("current"))) {
                    throw new AlternateFrameworkException(AlternateFrameworkUtil.getAltSubUserMessage(ctx,
                            "AltSubManagment.AlternateOrSubstitute.Validation.Qualify",
                            KernelService.getBusinessObject(ctx,
                                    alternateReference.getSelectData(alternateItemObjectIdSelectable)),
                            null));
                }
            } else if (operation == OPERATION_REMOVE) {
                if (!maturityStates.get("Proposed")
                        .equals(alternateReference.getSelectData("current"))) {
                    throw new AlternateFrameworkException(AlternateFrameworkUtil.getAltSubUserMessage(ctx,
                            "AltSubManagment.AlternateOrSubstitute.Validation.Remove",
                            KernelService.getBusinessObject(ctx,
                                    alternateReference.getSelectData(alternateItemObjectIdSelectable)),
                            null));
                }
            } else if (operation == OPERATION_OBSOLETE) {
                if (!maturityStates.get("Qualified")
                        .equals(alternateReference.getSelectData("current"))) {
                    throw new AlternateFrameworkException(AlternateFrameworkUtil.getAltSubUserMessage(ctx,
                            "AltSubManagment.AlternateOrSubstitute.Validation.ProposeObsolete",
                            KernelService.getBusinessObject(ctx,
                                    alternateReference.getSelectData(alternateItemObjectIdSelectable)),
                            null));
                }
            }
        }
    }

    /**
     * Throws only when the configuration requires a work-under-change and none is selected. In
     * every other case it returns quietly.
     */
    protected final void validateWorkUnderChangeRequired(Context ctx, IAlternateConfigurationExtension alternateConfigurationImplemantation)
            throws AlternateFrameworkException, MatrixException {
        if (alternateConfigurationImplemantation.workUnderChangeRequired(ctx)
                && !AlternateFrameworkUtil.isWorkUnderChangeSelected(ctx)) {
            throw new AlternateFrameworkException(AlternateFrameworkUtil.getDisplayPropertyValue(ctx,
                    "AltSubManagment.AlternateOrSubstitute.Validation.SelectWorkUnderChange"));

        }
    }

    /**
     * Null params, a missing key, or any value other than a case-insensitive "True" give false.
     */
    protected final boolean buildGetResultForOtherServices(Hashtable<String, Object> params) {
        return params == null ? false
                : "True".equalsIgnoreCase((String) params.get("BuildGetResultForOtherServices"));
    }

    /**
     * A non-empty JSON value wins over params. For example, JSON "false" with params "True" yields
     * false. Only when the JSON value is null or empty are params consulted.
     */
    private boolean isIncludeOtherContexts(JsonObject jsonInput, Hashtable<String, Object> params) {
        String isIncludeOtherContexts = AlternateFrameworkUtil.getJsonStringValueForKey(jsonInput,
                "IncludeOtherContext");
        if (AlternateFrameworkUtil.isNotNullAndNotEmpty(isIncludeOtherContexts)) {
            return "True".equalsIgnoreCase(isIncludeOtherContexts);
        }
        return params == null ? false
                : "True".equalsIgnoreCase((String) params.get("IncludeOtherContext"));
    }

    /**
     * Returns true when the item duplicates an already recorded one, and false after recording a
     * new one in the map. An id seen for the first time is stored in a fresh list. Otherwise, only
     * the first recorded entry of the same kind decides: two alternates are always duplicates,
     * while substitutes are duplicates only when their instance (or parent) contexts have the same
     * physical id.
     */
    protected final boolean validateDuplicateEntry(Map<String, List<IAlternateItemInfo>> orderByAlternateItems, IAlternateItemInfo aisub)
            throws AlternateFrameworkException {
        List<IAlternateItemInfo> keyItems = orderByAlternateItems.get(aisub.getAlternatePhysicalId());
        if (keyItems == null) {
            addToMap(orderByAlternateItems, new ArrayList<IAlternateItemInfo>(), aisub);
            return false;
        } else {
            for (IAlternateItemInfo ai : keyItems) {
                if ((ai.getAlternateContextService().isAlternate())
                        && (aisub.getAlternateContextService().isAlternate())) {
                    return true;
                } else if ((ai.getAlternateContextService().isSubstitute_Instance())
                        && (aisub.getAlternateContextService().isSubstitute_Instance())) {
                    String ipid1 = ai.getAlternateContextService().getInstanceContext().getPhysicalId();
                    String ipid2 = aisub.getAlternateContextService().getInstanceContext().getPhysicalId();
                    if (!ipid1.equals(ipid2)) {
                        addToMap(orderByAlternateItems, keyItems, aisub);
                        return false;
                    }
                    return true;

                } else if ((ai.getAlternateContextService().isSubstitute_Reference())
                        && (aisub.getAlternateContextService().isSubstitute_Reference())) {
                    String ipid1 = ai.getAlternateContextService().getParentContext().getPhysicalId();
                    String ipid2 = aisub.getAlternateContextService().getParentContext().getPhysicalId();
                    if (!ipid1.equals(ipid2)) {
                        addToMap(orderByAlternateItems, keyItems, aisub);
                        return false;
                    }
                    return true;
                }

            }
        }
        // Reached when no recorded entry for this alternate id has the same kind, for example an
        // alternate meeting a substitute of the same item, or when the recorded list is empty.
        throw new AlternateFrameworkException("Same Alternate Item passed more than once with different usages !!");
    }

    /**
     * The list is stored again under the item's id even when it is already mapped. This is what
     * makes a freshly created list visible to later lookups.
     */
    private void addToMap(Map<String, List<IAlternateItemInfo>> orderByAlternateItems, List<IAlternateItemInfo> keyItems,
            IAlternateItemInfo aisub) {
        keyItems.add(aisub);
        orderByAlternateItems.put(aisub.getAlternatePhysicalId(), keyItems);
    }

}
