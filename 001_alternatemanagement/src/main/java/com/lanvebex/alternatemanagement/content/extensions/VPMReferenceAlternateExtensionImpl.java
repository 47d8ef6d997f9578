/*
 * Runs the add, remove, obsolete and release checks for alternates and substitutes of one item
 * type, and reports a failed check by throwing AlternateFrameworkException with a localized
 * message. validateAdd sends an alternate on screen to add_ValidateAlternates and a substitute to
 * add_ValidateSubstitute. The substitute path first checks the parent's release state and the
 * primary's link to the parent, then scans the already qualified objects and throws on the first
 * conflict. validateRelease reads the state of the primary, the alternate and, for substitutes,
 * the parent in one batch, then requires the model context to be released. Remove and obsolete
 * accept everything, and a return of 0 means the check passed.
 */
package com.lanvebex.alternatemanagement.content.extensions;

import com.lanvebex.alternatemanagement.content.datastorage.AlternateReferenceService;
import com.lanvebex.alternatemanagement.content.exceptions.AlternateFrameworkException;
import com.lanvebex.alternatemanagement.content.kernel.KernelService;
import com.lanvebex.alternatemanagement.content.util.AlternateFrameworkUtil;
import com.lanvebex.alternatemanagement.extensions.AlternateExtensionAdapter;
import com.lanvebex.alternatemanagement.services.IAlternateItemInfo;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Alternate Management add, remove, obsolete and release validations that are specific to VPMReference.
 */
public final class VPMReferenceAlternateExtensionImpl extends AlternateExtensionAdapter
{
    /**
     * Read with the state and physical id of each object in getObjectSelectablesForValidations;
     * isConfiguredItem compares its value to "True" ignoring case to find a configured parent.
     */
    private static final String SELECT_CONFIG_CONTEXT = "from[VPLMrel/PLMConnection/V_Owner]";

    public VPMReferenceAlternateExtensionImpl()
    {
    }

    /**
     * Builds a new one-element array on each call, so no caller shares or changes a stored array.
     */
    @Override
    protected final String[] getProductsForLicenseCheck(final Context context)
    {
        return new String[] { "ENXENG_AP" };
    }

    /**
     * The parameters table is not read here, and the check path is chosen only from the on-screen
     * item's own context, not from the existing objects.
     */
    @Override
    @SuppressWarnings("unused")
    public final int validateAdd(final Context context, final String primaryItemPhysicalId, final String userSelectedInstancePhysicalId,
            final IAlternateItemInfo alternateItemInfoOnScreen, final List<IAlternateItemInfo> qualifiedAlternateObjects,
            final Hashtable<String, Object> parameters)
            throws AlternateFrameworkException, MatrixException
    {
        if (alternateItemInfoOnScreen.getAlternateContextService().isAlternate())
        {
            add_ValidateAlternates(context, primaryItemPhysicalId, alternateItemInfoOnScreen, qualifiedAlternateObjects);
        }
        else
        {
            add_ValidateSubstitute(context, primaryItemPhysicalId, userSelectedInstancePhysicalId, alternateItemInfoOnScreen,
                    qualifiedAlternateObjects);
        }
        // Reached only when the chosen check did not throw; every failure leaves through an
        // exception, never through a non-zero code.
        return 0;
    }

    /**
     * No validations are needed on objects that are getting removed.
     */
    @Override
    @SuppressWarnings("unused")
    public final int validateRemove(final Context context, final String[] selectedAlternatePhysicalIds,
            final Hashtable<String, Object> parameters)
            throws AlternateFrameworkException, MatrixException
    {
        return 0;
    }

    /**
     * No validations are needed on objects that are getting obsoleted.
     */
    @Override
    @SuppressWarnings("unused")
    public final int validateObsolete(final Context context, final String[] selectedAlternatePhysicalIds,
            final Hashtable<String, Object> parameters)
            throws AlternateFrameworkException, MatrixException
    {
        return 0;
    }

    /**
     * During release the primary item, the alternate and, for substitutes, the non configured parent have to be released.
     */
    @Override
    @SuppressWarnings("unused")
    public final int validateRelease(final Context context, final BusinessObject boToPromote,
            final Hashtable<String, Object> parameters)
            throws AlternateFrameworkException, MatrixException
    {
        // The released object's alternate info supplies the primary id, the alternate id and, for
        // substitutes, the parent and model contexts used by every step below.
        final IAlternateItemInfo boInfo = AlternateReferenceService.getAlternateReferenceInfo(context, boToPromote);

        // Keyed by physical id, so if the primary and alternate ids were equal the map would hold
        // one entry and that object would be checked once.
        final Map<String, BusinessObjectWithSelect> map = getObjectSelectablesForValidations(context,
                boInfo.getPrimaryItemPhysicalId(), boInfo);

        for (BusinessObjectWithSelect nonSubstitutePart : map.values())
        {
            // Only a substitute's parent that carries the configuration owner flag is skipped; the
            // primary and the alternate are checked even when flagged.
            if (isConfiguredItem(context, nonSubstitutePart, boInfo))
            {
                continue;
            }

            // The state must equal "RELEASED" exactly, case included; a missing state is null, is
            // not equal, and so also fails.
            if (!RELEASED.equals(nonSubstitutePart.getSelectData(SELECT_CURRENT)))
            {
                // The message names the first object found not released; map iteration order
                // decides which one when several fail.
                throw new AlternateFrameworkException(AlternateFrameworkUtil.getAltSubUserMessage(context,
                        "AltSubManagment.AlternateOrSubstitute.Validation.NotReleased",
                        KernelService.getBusinessObject(context, nonSubstitutePart.getSelectData(SELECT_PHYSICALID)),
                        null));
            }
        }

        // the model context, if any, has to be released as well
        checkForConfiguredSubstituteRules_Qualify(context, boInfo.getPrimaryItemPhysicalId(), boInfo);

        // Reached only when every checked object and the model context passed.
        return 0;
    }

    /**
     * Public and also called from add_ValidateSubstitute. When the configuration extension does
     * not enable the forbid-parent option, it returns without reading the parent at all.
     */
    @Override
    public final void validateForbidParentRevisionForAltUsage(final Context context, final String parentPhysicalId)
            throws AlternateFrameworkException, MatrixException
    {
        if (getAlternateConfigurationExtension(context).forbidParentRevisionForAltWithUsage(context))
        {
            // Blocks the add when the parent is not RELEASED.
            if (!RELEASED.equals(KernelService.getBusinessObjectInfo(context, parentPhysicalId, SELECT_CURRENT)))
            {
                // Unlike the other checks, this message is a plain display property with no object
                // names filled in.
                throw new AlternateFrameworkException(AlternateFrameworkUtil.getDisplayPropertyValue(context,
                        "AltSubManagment.AlternateOrSubstitute.Validation.ForbidParentEnabledParentNotReleased"));
            }
        }
    }

    // #region PRIVATE-UTIL-METHODS

    // #region ADD-VALIDATION-METHODS

    private void add_ValidateSubstitute(final Context context, final String primaryItemPhysicalId,
            final String userSelectedInstancePhysicalId, final IAlternateItemInfo alternateItemInfoOnScreen,
            final List<IAlternateItemInfo> existingQualifiedObjects)
            throws AlternateFrameworkException, MatrixException
    {
        // Runs before the scan below, so a parent that is not released blocks the add even when no
        // qualified objects exist yet.
        validateForbidParentRevisionForAltUsage(
                context,
                alternateItemInfoOnScreen.getAlternateContextService().getParentContext().getPhysicalId());

        // Does anything only for reference substitutes; instance substitutes pass straight
        // through.
        validateChildConnectedToParentForReferenceSubstitute(context, alternateItemInfoOnScreen);

        // Null means the parent data has not been read yet; with an empty qualified list it stays
        // null and no parent lookup is made.
        StringList parentIdSet = null;

        // Holds one entry, the configured-product flag, passed to isApplicable with every existing
        // object.
        Hashtable exclusionList = new Hashtable(1);

        // The first existing object that is an alternate or passes isApplicable ends the method
        // with an exception; if none does, the method returns normally.
        for (IAlternateItemInfo altObj : existingQualifiedObjects)
        {
            // if the object on screen is already there in Qualified table as a Alternate, that is not allowed.
            if (altObj.getAlternateContextService().isAlternate())
            {
                // Checked before isApplicable, so an existing alternate blocks the substitute
                // whatever its parent, instance or model context.
                throw new AlternateFrameworkException(AlternateFrameworkUtil.getAltSubUserMessage(
                                context, getPropertyKey(altObj, "AltSubManagment.Substitute.ExistsAsAlternate.Validation.AlreadyProposed",
                                "AltSubManagment.Substitute.ExistsAsAlternate.Validation.AlreadyQualified"),
                        KernelService.getBusinessObject(context, alternateItemInfoOnScreen.getAlternatePhysicalId()),
                        KernelService.getBusinessObject(context, primaryItemPhysicalId)));
            }

            // computed once, on the first iteration
            if (parentIdSet == null)
            {
                String parentPhysicalId = alternateItemInfoOnScreen.getAlternateContextService().getParentContext()
                        .getPhysicalId();

                // Looked up once for the whole scan and stored as the string "true" or "false"
                // under VALUE_CONFIGCONTEXTPRODUCT.
                boolean isConfiguredProduct = AlternateFrameworkUtil.isConfiguredProduct(context, parentPhysicalId);

                parentIdSet = new StringList(parentPhysicalId);

                exclusionList.put(VALUE_CONFIGCONTEXTPRODUCT, isConfiguredProduct ? "true" : "false");
            }

            // Instance ids are passed only for an instance substitute and model ids only when a
            // model context exists, null otherwise; a false result means this existing object does
            // not clash with the on-screen one and is skipped.
            if (!isApplicable(
                    context,
                    altObj,
                    // parent physical id
                    parentIdSet,
                    // instance physical id
                    alternateItemInfoOnScreen.getAlternateContextService().isSubstitute_Instance() ?
                            new StringList(alternateItemInfoOnScreen.getAlternateContextService().getInstanceContext()
                                    .getPhysicalId())
                            : null, // instance logical id
                    alternateItemInfoOnScreen.getAlternateContextService().isSubstitute_Instance() ?
                            new StringList(alternateItemInfoOnScreen.getAlternateContextService().getInstanceContext()
                                    .getLogicalId())
                            : null,
                    // Models
                    alternateItemInfoOnScreen.getAlternateContextService().getModelContext() == null ? null
                            : alternateItemInfoOnScreen.getAlternateContextService().getModelContext().getPhysicalId(),
                    alternateItemInfoOnScreen.getAlternateContextService().getModelContext() == null ? null
                            : alternateItemInfoOnScreen.getAlternateContextService().getModelContext().getLogicalId(),
                    exclusionList))
            {
                continue;
            }

            // The message depends on both kinds. Reference on screen and reference existing gives
            // the Reference keys; reference on screen and instance existing gives AddedAsInstance
            // keys; instance on screen and reference existing gives InstanceReference keys; both
            // instance gives the Instance keys.
            if (alternateItemInfoOnScreen.getAlternateContextService().isSubstitute_Reference())
            {
                if (altObj.getAlternateContextService().isSubstitute_Reference())
                {
                    throw new AlternateFrameworkException(AlternateFrameworkUtil.getAltSubUserMessage(
                            context, getPropertyKey(altObj, "AltSubManagment.Substitute.Reference.Validation.AlreadyProposed",
                            "AltSubManagment.Substitute.Reference.Validation.AlreadyQualified"),
                            KernelService.getBusinessObject(context, alternateItemInfoOnScreen.getAlternatePhysicalId()),
                            KernelService.getBusinessObject(context, primaryItemPhysicalId)));
                }

                throw new AlternateFrameworkException(AlternateFrameworkUtil.getAltSubUserMessage(
                        context, getPropertyKey(altObj, "AltSubManagment.Substitute.InstanceReference.Validation.AddedAsInstanceProposed",
                        "AltSubManagment.Substitute.InstanceReference.Validation.AddedAsInstanceQualified"),
                        KernelService.getBusinessObject(context, alternateItemInfoOnScreen.getAlternatePhysicalId()),
                        KernelService.getBusinessObject(context, primaryItemPhysicalId)));
            }
            else if (altObj.getAlternateContextService().isSubstitute_Reference())
            {
                throw new AlternateFrameworkException(
                        AlternateFrameworkUtil.getAltSubUserMessage(
                                context,
                                getPropertyKey(altObj, "AltSubManagment.Substitute.InstanceReference.Validation.AlreadyProposed",
                                        "AltSubManagment.Substitute.InstanceReference.Validation.AlreadyQualified"),
                                KernelService.getBusinessObject(context, alternateItemInfoOnScreen.getAlternatePhysicalId()),
                                KernelService.getBusinessObject(context, primaryItemPhysicalId)));
            }
            else
            {
                throw new AlternateFrameworkException(
                        AlternateFrameworkUtil.getAltSubUserMessage(
                                context,
                                getPropertyKey(altObj, "AltSubManagment.Substitute.Instance.Validation.AlreadyProposed",
                                        "AltSubManagment.Substitute.Instance.Validation.AlreadyQualified"),
                                KernelService.getBusinessObject(context, alternateItemInfoOnScreen.getAlternatePhysicalId()),
                                KernelService.getBusinessObject(context, primaryItemPhysicalId)));
            }
        }
    }

    /**
     * Only the first existing qualified object is read, and any such object blocks the new
     * alternate. An empty list passes, and no parent or applicability check is made for
     * alternates.
     */
    private void add_ValidateAlternates(final Context context, final String primaryItemPhysicalId,
            final IAlternateItemInfo alternateItemInfoOnScreen,
            final List<IAlternateItemInfo> existingQualifiedObjects) throws AlternateFrameworkException,
            MatrixException
    {
        Iterator<IAlternateItemInfo> iterator = existingQualifiedObjects.iterator();
        if (iterator.hasNext())
        {
            IAlternateItemInfo nextAlternate = iterator.next();
            if (nextAlternate.getAlternateContextService().isAlternate())
            {
                throw new AlternateFrameworkException(
                        AlternateFrameworkUtil.getAltSubUserMessage(
                                context,
                                getPropertyKey(nextAlternate, "AltSubManagment.Alternate.Validation.AlreadyProposed",
                                        "AltSubManagment.Alternate.Validation.AlreadyQualified"),
                                KernelService.getBusinessObject(context, alternateItemInfoOnScreen.getAlternatePhysicalId()),
                                KernelService.getBusinessObject(context, primaryItemPhysicalId)));
            }

            // Any non-alternate existing object, reference or instance substitute alike, is
            // reported with the instance-substitute keys.
            throw new AlternateFrameworkException(AlternateFrameworkUtil.getAltSubUserMessage(
                            context, getPropertyKey(nextAlternate, "AltSubManagment.Substitute.Instance.Validation.AlreadyProposed",
                            "AltSubManagment.Substitute.Instance.Validation.AlreadyQualified"),
                    KernelService.getBusinessObject(context, alternateItemInfoOnScreen.getAlternatePhysicalId()),
                    KernelService.getBusinessObject(context, primaryItemPhysicalId)));
        }
    }

    // #endregion

    @SuppressWarnings("unused")
    private boolean isConfiguredItem(final Context context, final BusinessObjectWithSelect nonAlternatePart,
            final IAlternateItemInfo boInfo)
            throws AlternateFrameworkException, MatrixException
    {
        // Returns true only when all three hold: the flag reads "True" in any case, the released
        // item is a substitute, and this object is that substitute's parent. For example, a
        // flagged primary item still returns false and must be RELEASED.
        if (CONSTANT_TRUE.equalsIgnoreCase(nonAlternatePart.getSelectData(SELECT_CONFIG_CONTEXT)))
        {
            if (boInfo.getAlternateContextService().isSubstitute())
            {
                if (boInfo.getAlternateContextService().getParentContext().getPhysicalId()
                        .equals(nonAlternatePart.getSelectData(SELECT_PHYSICALID)))
                {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads the state, physical id and configuration owner flag of the primary item, the alternate and, for
     * substitutes, the parent, keyed by physical id.
     */
    private Map<String, BusinessObjectWithSelect> getObjectSelectablesForValidations(final Context context,
            final String inPrimaryItemPhysicalId, final IAlternateItemInfo boInfo)
            throws MatrixException
    {
        // The primary and alternate ids always come first; the parent id is added only for
        // substitutes, giving two or three ids.
        StringList physicalIds = new StringList(new String[] { inPrimaryItemPhysicalId, boInfo.getAlternatePhysicalId() });
        if (boInfo.getAlternateContextService().isSubstitute())
        {
            physicalIds.add(boInfo.getAlternateContextService().getParentContext().getPhysicalId());
        }

        // Fetches all ids in one call with the three selectables that validateRelease and
        // isConfiguredItem read.
        BusinessObjectWithSelectItr objList = KernelService.getBusinessObjectInfo(context,
                physicalIds.toArray(new String[0]), new StringList(new String[] { SELECT_CURRENT,
                        SELECT_PHYSICALID, SELECT_CONFIG_CONTEXT }));

        Map<String, BusinessObjectWithSelect> map = new HashMap();

        for (Iterator<BusinessObjectWithSelect> iterator = objList.iterator(); iterator.hasNext();)
        {
            BusinessObjectWithSelect obj = iterator.next();
            // Keyed by the physical id read back from each object, so lookups match the ids given
            // to the batch query.
            map.put(obj.getSelectData(SELECT_PHYSICALID), obj);
        }
        return map;
    }

    // #region QUALIFY-VALIDATION-METHODS

    /**
     * During qualify (or release of Primary object) the model context, if there is one, has to be in state "Release",
     * otherwise the release of the Primary object is blocked.
     */
    private void checkForConfiguredSubstituteRules_Qualify(final Context context,
            final String inPrimaryItemPhysicalId, final IAlternateItemInfo boInfo)
            throws AlternateFrameworkException, MatrixException
    {
        // With no model context nothing is checked. Otherwise the model's state must equal
        // "Release" exactly, a different state name from the one the item check in validateRelease
        // uses.
        if ((boInfo.getAlternateContextService().getModelContext() != null)
                && (!"Release".equals(KernelService.getBusinessObjectInfo(context,
                        boInfo.getAlternateContextService().getModelContext().getPhysicalId(), SELECT_CURRENT))))
        {
            // The message names the model object; the primary id parameter is not read in this
            // method.
            throw new AlternateFrameworkException(AlternateFrameworkUtil.getAltSubUserMessage(
                    context, "AltSubManagment.ProductsVersion.Validation.NotReleased",
                    KernelService.getBusinessObject(context, boInfo.getAlternateContextService().getModelContext().
                                    getPhysicalId()),
                    null));
        }
    }

    // #endregion

    // #region COMMON-UTILS

    private String getPropertyKey(IAlternateItemInfo objectInfo, String inWorkKey, String releasedKey)
    {
        // An existing object in work gives the first key, the "Proposed" wording; any other state
        // gives the second, "Qualified". For example, a substitute already released picks
        // ...AlreadyQualified.
        return objectInfo.isCurrentState_InWork() ? inWorkKey : releasedKey;
    }

    // #endregion

    // #endregion

    // #region VALIDATE RULES

    private void validateChildConnectedToParentForReferenceSubstitute(
            final Context context, final IAlternateItemInfo alternateItemInfoOnScreen)
            throws MatrixException, AlternateFrameworkException
    {
        // Only reference substitutes need the primary item to be connected to the chosen parent.
        if (alternateItemInfoOnScreen.getAlternateContextService().isSubstitute_Reference())
        {
            String parentPhysicalId = alternateItemInfoOnScreen.getAlternateContextService().getParentContext()
                    .getPhysicalId();

            String inPrimaryItemPhysicalId = alternateItemInfoOnScreen.getPrimaryItemPhysicalId();

            // Expands from the primary item over the VPMInstance and MustBeMadeFrom relationships,
            // keeping only objects whose physical id equals the parent's, so any result proves the
            // link.
            ExpansionIterator expansion = KernelService.expandTo(
                    context,
                    KernelService.getBusinessObject(context, inPrimaryItemPhysicalId),
                    "VPMInstance,MustBeMadeFrom",
                    new StringList("physicalid"),
                    new StringList("physicalid"),
                    "physicalid==" + parentPhysicalId,
                    null);
            try
            {
                // No matching object means the primary item is not under that parent, and the add
                // is refused naming both objects.
                if (!expansion.hasNext())
                {
                    throw new AlternateFrameworkException(
                            AlternateFrameworkUtil.getAltSubUserMessage(
                                    context,
                                    "AltSubManagment.AlternateOrSubstitute.Validation.PrimaryItemIsNotChildOfParentItem",
                                    KernelService.getBusinessObject(context, inPrimaryItemPhysicalId),
                                    KernelService.getBusinessObject(context, parentPhysicalId)));
                }
            }
            finally
            {
                // In the finally block, so the expansion is closed both when the check passes and
                // when the exception above is thrown.
                expansion.close();
            }
        }
    }

    // #endregion

    // #region CONSTANTS

    private static final String RELEASED = "RELEASED";

    /**
     * Selectable for the lifecycle state, compared with RELEASED in validateRelease and
     * validateForbidParentRevisionForAltUsage.
     */
    private static final String SELECT_CURRENT = "current";

    /**
     * Used both to select the physical id and as the map key and parent comparison in the release
     * checks.
     */
    private static final String SELECT_PHYSICALID = "physicalid";

    /**
     * Key under which add_ValidateSubstitute stores the parent's configured-product flag in the
     * table passed to isApplicable.
     */
    private static final String VALUE_CONFIGCONTEXTPRODUCT = "ConfiguredContextProduct";

    /**
     * Compared ignoring case in isConfiguredItem, so "true" and "TRUE" also count as set.
     */
    private static final String CONSTANT_TRUE = "True";

    // #endregion
}
