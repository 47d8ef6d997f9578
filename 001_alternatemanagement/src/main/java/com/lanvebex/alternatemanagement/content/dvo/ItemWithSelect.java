/*
 * Stores type, identity and update stamp values passed to the constructor and returns them
 * unchanged. Unlike the selection-backed variants, the caller decides whether the item counts as
 * an instance.
 */
package com.lanvebex.alternatemanagement.content.dvo;

public final class ItemWithSelect extends ItemWithSelectAbstraction
{
	private String		type;
	private String		physicalId;
	private String		logicalId;
	private String		majorId;
	private String		updateStamp;
	/**
	 * The constructor always overwrites this initial value, so the caller's flag is what
	 * isInstance returns.
	 */
	private boolean		instance	= false;

	/**
	 * @param type
	 * @param physicalId
	 * @param logicalId
	 * @param majorId
	 * @param updateStamp
	 * @param instance
	 */
	public ItemWithSelect(String type, String physicalId, String logicalId, String majorId, String updateStamp,
			boolean instance)
	{
		// Calls the no-argument constructor of the abstract base, which keeps no state of its own.
		super();
		this.type = type;
		this.physicalId = physicalId;
		this.logicalId = logicalId;
		this.majorId = majorId;
		this.updateStamp = updateStamp;
		this.instance = instance;
	}

	@Override
	public String getPhysicalId()
	{
		return physicalId;
	}

	@Override
	public String getLogicalId()
	{
		return logicalId;
	}

	@Override
	public String getMajorId()
	{
		return majorId;
	}

	@Override
	public String getType()
	{
		return type;
	}

	@Override
	public String getUpdateStamp()
	{
		return updateStamp;
	}

	@Override
	public boolean isInstance()
	{
		return instance;
	}

}
