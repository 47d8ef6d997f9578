package com.lanvebex.alternatemanagement.content.dvo;

import com.lanvebex.alternatemanagement.content.datastorage.AlternateContextService;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.RelationshipWithSelect;

/**
 * Alternate Item information
 * 
 */
public final class AlternateItemInfo_DBSelect extends AlternateItemInfo
{
	/**
	 * The "current" and "physicalid" keys must be in the select list used to build this object, or
	 * the getters below get nothing for them.
	 */
	private BusinessObjectWithSelect busWithSelect = null;

	/**
	 * @param primaryItemObjectId
	 * @param alternateItemObjectId
	 * @param alternateItemCurrentState
	 * @param alternateContextService
	 * @param busWithSelect
	 * @param select
	 */
	public AlternateItemInfo_DBSelect(String primaryItemObjectId, String alternateItemObjectId,
			String alternateItemCurrentState, AlternateContextService alternateContextService,
			BusinessObjectWithSelect busWithSelect, RelationshipWithSelect select)
	{
		super(primaryItemObjectId, alternateItemObjectId, alternateItemCurrentState, alternateContextService);
		this.busWithSelect = busWithSelect;
	}

	/**
	 * @return the alternateQualificationStatus
	 */
	@Override
	public final String getAlternateQualificationStatus()
	{
		// The qualification status is the business object's current state, not the state passed to
		// the constructor.
		return getBusinessObjectValue("current");
	}

	/**
	 * @return the alternateReferenceObjectId
	 */
	@Override
	public final String getAlternateReferenceObjectId()
	{
		// Overrides the base getter, so the physical id comes from the selected business object
		// and any value set through the setter is ignored.
		return getBusinessObjectValue("physicalid");
	}

	/**
	 * @return the BusWithSelects
	 */
	@Override
	public final Object getBusWithSelects()
	{
		return busWithSelect;
	}

	/**
	 * returns Business Object related information
	 * 
	 * @param strSelKey
	 * @return the selected value
	 */
	private String getBusinessObjectValue(String strSelKey)
	{
		// There is no null guard, so busWithSelect must be non-null.
		return busWithSelect.getSelectData(strSelKey);
	}

}
