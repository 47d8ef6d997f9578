/*
 * Reads an item's identity and stamp values straight from a relationship selection result, using
 * one fixed select key per getter, and reports the item as an instance.
 */
package com.lanvebex.alternatemanagement.content.dvo;

import matrix.db.RelationshipWithSelect;

public final class InstanceWithSelect extends ItemWithSelectAbstraction
{

	/**
	 * Each getter reads this on every call with its own key, so nothing is cached or copied here.
	 */
	private RelationshipWithSelect relationshipWithSelect = null;

	/**
	 * @param relationshipWithSelect
	 */
	public InstanceWithSelect(RelationshipWithSelect relationshipWithSelect)
	{
		this.relationshipWithSelect = relationshipWithSelect;
	}

	@Override
	public String getPhysicalId()
	{
		return relationshipWithSelect.getSelectData("physicalid");
	}

	@Override
	public String getLogicalId()
	{
		return relationshipWithSelect.getSelectData("logicalid");
	}

	@Override
	public String getMajorId()
	{
		return relationshipWithSelect.getSelectData("majorid");
	}

	@Override
	public String getType()
	{
		return relationshipWithSelect.getSelectData("type");
	}

	@Override
	public String getUpdateStamp()
	{
		return relationshipWithSelect.getSelectData("updatestamp");
	}

	@Override
	public boolean isInstance()
	{
		// Overrides the base class default of false.
		return true;
	}

}
