/*
 * Finds the owner of a given object and returns the selected data of that owner's parent context
 * as a one-element list. It first reads two selectables, a path value and an owner id, whose names
 * come from AlternateReferenceService. It then builds an AlternateContextService in "Strict" mode
 * from those values. Finally it reads the caller's selectables from that service's parent context
 * object.
 */
package com.lanvebex.alternatemanagement.content.extensions;

import com.lanvebex.alternatemanagement.content.datastorage.AlternateContextService;
import com.lanvebex.alternatemanagement.content.datastorage.AlternateReferenceService;
import com.lanvebex.alternatemanagement.content.kernel.KernelService;
import com.lanvebex.alternatemanagement.content.util.AlternateFrameworkUtil;
import com.lanvebex.enovia.changeaction.interfaces.IChangeModelerOpeness;

import java.util.ArrayList;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * AlternateChangeModelerOpenness class provides the parent context object of the owner of the given object.
 */
public final class AlternateChangeModelerOpennessImpl implements IChangeModelerOpeness
{

	/**
	 * @see com.lanvebex.enovia.changeaction.interfaces.IChangeModelerOpeness#getOrderFromObject(matrix.db.Context, java.lang.String, matrix.util.StringList)
	 */
	public final List<BusinessObjectWithSelect> getOrderFromObject(Context context, String objectId, StringList selectables)
			throws Exception
	{
		// Both selectable names depend on the context and are fetched together in the single query
		// below.
		String strSelectablePathValue = AlternateReferenceService.getPathTypeWithOwnerSelectableValue(context);
		String strSelectableOwnerId = AlternateReferenceService.getPathTypeWithOwnerSelectableId(context);
		BusinessObjectWithSelect businessObjectWithSelect = KernelService.getBusinessObjectInfo(context,
				new BusinessObject(objectId), new String[]{strSelectablePathValue, strSelectableOwnerId});
		String strOwnerPhysicalId = businessObjectWithSelect.getSelectData(strSelectableOwnerId);
		// An object with no owner yields null rather than an empty list, so callers must handle
		// null.
		if (AlternateFrameworkUtil.isNullOrEmpty(strOwnerPhysicalId))
		{
			return null;
		}
		// Both values read above feed the context service, and its parent context gives the
		// physical id queried next.
		AlternateContextService alternateContextService = new AlternateContextService(strOwnerPhysicalId,
				businessObjectWithSelect.getSelectData(strSelectablePathValue),
				"Strict");
		businessObjectWithSelect = KernelService.getBusinessObjectInfo(context,
				new BusinessObject(alternateContextService.getParentContext().getPhysicalId()),
				AlternateFrameworkUtil.getStringArray(selectables));
		// The capacity is 1 because exactly one parent object is returned.
		List<BusinessObjectWithSelect> listBoWithSelect = new ArrayList<BusinessObjectWithSelect>(1);
		listBoWithSelect.add(businessObjectWithSelect);
		return listBoWithSelect;
	}

}
