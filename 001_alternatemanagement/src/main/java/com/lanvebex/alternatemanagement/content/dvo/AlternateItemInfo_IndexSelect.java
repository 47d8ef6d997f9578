package com.lanvebex.alternatemanagement.content.dvo;

import com.lanvebex.alternatemanagement.content.datastorage.AlternateContextService;
import com.lanvebex.alternatemanagement.content.util.AlternateFrameworkUtil;
import com.lanvebex.alternatemanagement.services.IAlternateItemInfo;

import jakarta.json.JsonObject;

/**
 * Alternate Item information
 * 
 */
public final class AlternateItemInfo_IndexSelect extends AlternateItemInfo implements IAlternateItemInfo
{
	/**
	 * An index record in JSON. All lookups go through it by key name.
	 */
	private JsonObject busWithSelect = null;

	/**
	 * @param primaryItemObjectId
	 * @param alternateItemObjectId
	 * @param alternateItemCurrentState
	 * @param alternateContextService
	 * @param busWithSelect
	 */
	public AlternateItemInfo_IndexSelect(String primaryItemObjectId, String alternateItemObjectId,
			String alternateItemCurrentState, AlternateContextService alternateContextService,
			JsonObject busWithSelect)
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
		// The index record stores the state under this key name. Renaming the indexed field means
		// changing it here as well.
		return getBusinessObjectValue("AlternateItemCurrentState");
	}

	/**
	 * @return the BusWithSelects
	 */
	@Override
	public final Object getBusWithSelects()
	{
		// Returns the JsonObject as is, so callers must cast it to that type, not to the database
		// select type.
		return busWithSelect;
	}

	/**
	 * returns Business Object related information
	 * 
	 * @param strSelKey
	 * @return the value for the key
	 */
	private String getBusinessObjectValue(String strSelKey)
	{
		// Missing-key behaviour depends on the util helper. This class adds no check.
		return AlternateFrameworkUtil.getJsonStringValueForKey(busWithSelect, strSelKey);
	}

}
