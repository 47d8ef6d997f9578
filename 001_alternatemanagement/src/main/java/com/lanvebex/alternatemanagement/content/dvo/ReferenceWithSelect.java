/*
 * Reads an item's identity and stamp values from a business object selection result, using the
 * same select keys as the relationship-based variant. It keeps the base default, so isInstance
 * returns false.
 */
package com.lanvebex.alternatemanagement.content.dvo;

import matrix.db.BusinessObjectWithSelect;

public final class ReferenceWithSelect extends ItemWithSelectAbstraction
{

	/**
	 * Each getter queries this with its own fixed key, and no values are copied out at
	 * construction.
	 */
	private BusinessObjectWithSelect businessObjectWithSelect = null;

	/**
	 * @param businessObjectWithSelect
	 */
	public ReferenceWithSelect(BusinessObjectWithSelect businessObjectWithSelect)
	{
		this.businessObjectWithSelect = businessObjectWithSelect;
	}

	@Override
	public String getPhysicalId()
	{
		return businessObjectWithSelect.getSelectData("physicalid");
	}

	@Override
	public String getLogicalId()
	{
		return businessObjectWithSelect.getSelectData("logicalid");
	}

	@Override
	public String getMajorId()
	{
		return businessObjectWithSelect.getSelectData("majorid");
	}

	@Override
	public String getType()
	{
		return businessObjectWithSelect.getSelectData("type");
	}

	@Override
	public String getUpdateStamp()
	{
		return businessObjectWithSelect.getSelectData("updatestamp");
	}

}
