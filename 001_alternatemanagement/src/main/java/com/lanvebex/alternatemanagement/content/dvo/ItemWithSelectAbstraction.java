package com.lanvebex.alternatemanagement.content.dvo;

import com.lanvebex.alternatemanagement.services.IItemWithSelect;

/**
 * Alternate item with select information
 * 
 */
public abstract class ItemWithSelectAbstraction implements IItemWithSelect
{

	/**
	 * Always return false, this method needs to overridden in sub classes where relation select is used.
	 * 
	 * @see com.lanvebex.alternatemanagement.services.IItemWithSelect#isInstance()
	 */
	@Override
	public boolean isInstance()
	{
		// Only InstanceWithSelect and ItemWithSelect override this. Reference items keep false.
		return false;
	}

}
