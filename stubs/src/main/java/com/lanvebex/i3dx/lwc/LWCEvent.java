package com.lanvebex.i3dx.lwc;

/**
 * Stand-in for one event of a user fact: the object or connection it is about, its owner and what
 * it is an instance of.
 */
public class LWCEvent
{
	public final String	physicalId, logicalId, majorId, type, operation, description;
	public final boolean	isRelationship;
	public String		owner		= "";
	public String		instanceOf	= "";

	public LWCEvent(String physicalId, String logicalId, String majorId, String type, boolean isRelationship, String operation,
			String description)
	{
		this.physicalId = physicalId;
		this.logicalId = logicalId;
		this.majorId = majorId;
		this.type = type;
		this.isRelationship = isRelationship;
		this.operation = operation;
		this.description = description;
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
