/*
 * Holds an alternate item whose qualification status comes from the setter, not from a query
 * result. The inherited isCurrentState_InWork check compares that status with "Proposed".
 */
package com.lanvebex.alternatemanagement.content.dvo;

import com.lanvebex.alternatemanagement.content.datastorage.AlternateContextService;
import com.lanvebex.alternatemanagement.content.util.AlternateFrameworkUtil;

/**
 * Alternate Item information.
 * 
 */
public final class AlternateItemInfo_UserSelect extends AlternateItemInfo
{
	/**
	 * Stays null until the setter runs. Null and empty text both count as unset.
	 */
	private String strAlternateQualificationStatus = null;

	public AlternateItemInfo_UserSelect(String primaryItemObjectId, String alternateItemObjectId,
			String alternateItemCurrentState, AlternateContextService alternateContextService)
	{
		super(primaryItemObjectId, alternateItemObjectId, alternateItemCurrentState, alternateContextService);

	}

	/**
	 * @param qualificationStatus
	 */
	public final void setAlternateQualificationStatus(String qualificationStatus)
	{
		this.strAlternateQualificationStatus = qualificationStatus;
	}

	/**
	 * @return the alternateQualificationStatus, "Proposed" when not set
	 */
	@Override
	public final String getAlternateQualificationStatus()
	{
		// Example: after setAlternateQualificationStatus(""), this returns "Proposed", so
		// isCurrentState_InWork reports true.
		return AlternateFrameworkUtil.isNullOrEmpty(strAlternateQualificationStatus) ? "Proposed" : strAlternateQualificationStatus;
	}

	/**
	 * @return the BusWithSelects
	 */
	@Override
	public final Object getBusWithSelects()
	{
		// Returns an empty string, not null, because no selection data backs this item.
		return "";
	}

}
