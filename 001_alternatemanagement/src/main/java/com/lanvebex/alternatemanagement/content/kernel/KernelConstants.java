/*
 * Holds the string selectables that the kernel helpers pass as select keys when reading objects
 * and relationships, plus the separator for MQL dump output. Relationship selects put "from." or
 * "to." in front of an object select to read the object at that end of the connection. The
 * policy-state select is built from the policy select rather than written out.
 */
package com.lanvebex.alternatemanagement.content.kernel;

/**
 * KernelConstants list constant data.
 */
public final class KernelConstants {


	/* Business Object Attribute for Path Component */
	public static final String SELECT_LOGICAL_ID = "logicalid";
	/**
	 * Key select for an object's physical id. KernelService reads it in its navigation selects and
	 * in getBusPhysicalId.
	 */
	public static final String SELECT_PHYSICAL_ID = "physicalid";
	public static final String SELECT_MAJOR_ID = "majorid";
	public static final String SELECT_TYPE = "type";
	public static final String SELECT_CURRENT = "current";
	public static final String SELECT_REVISION = "revision";
	public static final String SELECT_NAME = "name";
	public static final String SELECT_RESERVEDBY = "reservedby";
	public static final String SELECT_RESERVED = "reserved";
	public static final String SELECT_VAULT = "vault";


	
	/* Relationship Attribute for Path Component */
	public static final String SELECT_PARENT_LOGICAL_ID = "from.logicalid";
	/**
	 * Read on a relationship, the "from." prefix takes the value from the object at the source end
	 * of the connection.
	 */
	public static final String SELECT_PARENT_PHYSICAL_ID = "from.physicalid";
	public static final String SELECT_PARENT_MAJOR_ID = "from.majorid";
	public static final String SELECT_PARENT_TYPE = "from.type";
	


	/**
	 * The "to." prefix takes the value from the object at the target end of the connection.
	 */
	public static final String SELECT_CHILD_LOGICAL_ID = "to.logicalid";
	public static final String SELECT_CHILD_PHYSICAL_ID = "to.physicalid";
	public static final String SELECT_CHILD_MAJOR_ID = "to.majorid";
	public static final String SELECT_CHILD_TYPE = "to.type";

	/**
	 * The attribute[...] form reads the value of the named attribute rather than a basic property
	 * of the object.
	 */
	public static final String SELECT_PRODUCT_TITLE = "attribute[PLMEntity.V_Name]";
	public static final String SELECT_ATTRIBUTE_V_NAME = "attribute[V_Name]";
	public static final String SELECT_INSTANCE_PARENT_TITLE = "from.attribute[PLMEntity.V_Name]";
	public static final String SELECT_INSTANCE_PARENT_REVISION = "from.revision";
	public static final String SELECT_INSTANCE_TITLE = "attribute[PLMInstance.PLM_ExternalID]";
	public static final String SELECT_PREVIOUS_PHYSICALID = "previous.physicalid";
	public static final String SELECT_UPDATE_STAMP = "updatestamp";
	
	public static final String SELECT_MODEL_MARKETING_NAME = "attribute[Marketing Name]";
	public static final String SELECT_ATTRIBUTE_PART_NUMBER = "attribute[EnterpriseExtension.V_PartNumber]";
	public static final String SELECT_ORGANIZATION = "organization";
	public static final String SELECT_PROJECT = "project";
	public static final String SELECT_OWNER = "owner";
	
	/**
	 * A dotted chain of selects, resolved step by step from the object that is read.
	 */
	public static final String SELECT_ALL_MAJOR_REVISION_PHYSICALIDS = "majorids.bestsofar.physicalid";


	/** MQL control variable. The dump seperator. */
	public static final String MQL_COMMAND_DUMP_SEPARATOR = "|";
	
	/* Lifecycle Selectables */
	public static final String SELECT_POLICY					    = "policy";
	/**
	 * The concatenation gives "policy.state".
	 */
	public static final String SELECT_OBJECT_POLICY_STATES          = SELECT_POLICY + ".state";
}
