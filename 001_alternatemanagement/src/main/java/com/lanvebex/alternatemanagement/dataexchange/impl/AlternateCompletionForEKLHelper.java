/*
 * Gathers, for each scope physical id, the physical ids tied to that object's alternates. It reads
 * each alternate's stored select data and its context service. Ids are appended in the order
 * found, and nothing checks what is already present, so one id can appear more than once in the
 * result.
 */
package com.lanvebex.alternatemanagement.dataexchange.impl;

import com.lanvebex.alternatemanagement.content.datastorage.AlternateContextService;
import com.lanvebex.alternatemanagement.content.datastorage.AlternateReferenceService;
import com.lanvebex.alternatemanagement.content.datastorage.DataStorageService;
import com.lanvebex.alternatemanagement.content.kernel.KernelService;
import com.lanvebex.alternatemanagement.content.util.AlternateFrameworkUtil;
import com.lanvebex.alternatemanagement.services.IAlternateItemInfo;
import com.lanvebex.alternatemanagement.services.IDataStorageService;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;

/**
 * Completion for EKL: collects the physical ids related to the alternates of the scope items.
 * 
 *
 */
public final class AlternateCompletionForEKLHelper
{

	/**
	 * Appends the id only when AlternateFrameworkUtil.isNotNullAndNotEmpty accepts it, so blank
	 * select results never enter the list.
	 */
	private void updateListWithPIDs(List<String> aListPIDs, String aPID)
	{
		if (AlternateFrameworkUtil.isNotNullAndNotEmpty(aPID))
			aListPIDs.add(aPID);
	}

	public final List<String> getAlternatesInfo(final Context ctx, final List<String> lScopePIDs, final List<String> lDeletedPIDs) throws Exception
	{
		List<String> lAlternateRelatedPIDs = new ArrayList<String>();

		String sAlternateOfRelName = AlternateReferenceService.getRelationshipAlternateOf(ctx);
		String sAlternateItemRelName = AlternateReferenceService.getRelationshipAlternateItem(ctx);

		// Passed to getItems as its isYetToUpdate argument, with the same false value for every
		// scope item.
		boolean isGetRelatedItems = false;
		// A null or empty scope skips all lookups, and the method returns an empty list rather
		// than null.
		if (lScopePIDs != null && lScopePIDs.size() > 0)
		{
			IDataStorageService iDSS = new DataStorageService(ctx);
			for (String alt : lScopePIDs)
			{
				BusinessObject parentBusObj = KernelService.getBusinessObject(ctx, alt);
				Hashtable<String, Object> params = new Hashtable<>();
				List<IAlternateItemInfo> lexitingAlts = iDSS.getItems(ctx, parentBusObj, isGetRelatedItems, params);
				for (IAlternateItemInfo exAlt : lexitingAlts)
				{
					BusinessObjectWithSelect aBOWS = (BusinessObjectWithSelect) exAlt.getBusWithSelects();
					// Reads the physical id across the alternate-of relationship from the
					// alternate's select data. The relationship names come from
					// AlternateReferenceService for this context, so the select keys follow
					// whatever names it returns.
					String sRelatedPhysicalId = aBOWS.getSelectData("from[" + sAlternateOfRelName + "].physicalid");
					updateListWithPIDs(lAlternateRelatedPIDs, sRelatedPhysicalId);
					sRelatedPhysicalId = aBOWS.getSelectData("from[" + sAlternateItemRelName + "].physicalid");
					updateListWithPIDs(lAlternateRelatedPIDs, sRelatedPhysicalId);

					updateListWithPIDs(lAlternateRelatedPIDs, exAlt.getAlternateReferenceObjectId());
					updateListWithPIDs(lAlternateRelatedPIDs, exAlt.getAlternatePhysicalId());

					AlternateContextService acs = exAlt.getAlternateContextService();
					// The parent context id is added only for substitutes, and the instance
					// context id only for instance-level substitutes; a plain alternate
					// contributes just the four ids read above.
					if (acs.isSubstitute())
					{
						updateListWithPIDs(lAlternateRelatedPIDs, acs.getParentContext().getPhysicalId());
						if (acs.isSubstitute_Instance()) {
							updateListWithPIDs(lAlternateRelatedPIDs, acs.getInstanceContext().getPhysicalId());
						}
					}

				}
			}
		}

		return lAlternateRelatedPIDs;
	}
}
