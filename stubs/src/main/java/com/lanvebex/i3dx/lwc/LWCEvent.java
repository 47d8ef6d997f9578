package com.lanvebex.i3dx.lwc;

/**
 * Stand-in for one event of a user fact: the object or connection it is about, its owner and what
 * it is an instance of.
 */
public class LWCEvent
{
	public final String	physicalId, type, operation;
	public String		owner		= "";
	public String		instanceOf	= "";

	public LWCEvent(String physicalId, String logicalId, String majorId, String type, boolean isRelationship, String operation,
			String description)
	{
		this.physicalId = physicalId;
		this.type = type;
		this.operation = operation;
	}

	public void setOwner(String physicalId, String logicalId, String majorId, String type)
	{
		owner = physicalId;
	}

	public void setInstanceOf(String physicalId, String logicalId, String majorId, String type)
	{
		instanceOf = physicalId;
	}

	@Override
	public String toString()
	{
		return operation + " " + type + " " + physicalId + (owner.isEmpty() ? "" : " from " + owner) + (instanceOf.isEmpty() ? "" : " to " + instanceOf);
	}
}
