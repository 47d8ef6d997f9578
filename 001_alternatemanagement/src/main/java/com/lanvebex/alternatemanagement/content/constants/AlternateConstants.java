/*
 * Holds the string constants shared by the alternate management code. They cover map and JSON keys
 * for item, instance, context and product identifiers, qualification status values, operation
 * codes, type and relationship names, ds6w property names and icon keys. Every field is a
 * compile-time constant, because even INSTANCE_RELATIONSHIP_SUPPORTED is built only from literals
 * and another constant. Java inlines such values into the classes that use them, so an edited
 * value reaches those classes only when they are recompiled too.
 */
package com.lanvebex.alternatemanagement.content.constants;

public final class AlternateConstants
{
	public static final String ALTERNATE_ITEM_INFO = "AlternateItemInfo";
	public static final String PRIMARY_ITEM_INFO = "PrimaryItemInfo";
	public static final String PRIMARY_PHYSICAL_ID = "PrimaryItemPhysicalId";
	public static final String REFERENCE_OBJECT_INFO = "referenceObjectsInfo";
	/**
	 * The value differs from STATUS below only by the word Filter, so the two constants name
	 * separate keys.
	 */
	public final static String OBJECTS_TO_BE_FILTERED = "AlternateQualificationFilterStatus";
	public final static String INDEXED_MODE = "indexedmode";
	public final static String PRIMARY_ITEM_TITLE = "PrimaryItemTitle";
	public final static String PRIMARY_ITEM_REVISION = "PrimaryItemRevision";

	public final static String MODEL_PHYSICAL_ID = "ModelPhysicalId";
	/**
	 * The constant name and its value use different words, so search for the value
	 * "isAlternateDefinedForEngineeringItem" when tracing where it is read.
	 */
	public final static String IS_ALTERNATE_SUBSTITITE_DEFINED = "isAlternateDefinedForEngineeringItem";

	public final static String ALTERNATE_REFERENCE_PHYSICAL_ID = "AlternateReferencePhysicalId";
	public final static String ALTERNATE_REFERENCE_TITLE = "AlternateReferenceTitle";
	public final static String SUBSTITUTE_INSTANCE_PHYSICAL_ID = "SubstituteInstancePhysicalId";
	public final static String INSTANCE_PHYSICAL_ID = "InstancePhysicalId";
	public final static String USER_SELECTED_INSTANCE_PHYSICAL_ID = "UserSelectedInstancePhysicalId";
	public final static String SUBSTITUTE_REFERENCE_PHYSICAL_ID = "SubstituteReferencePhysicalId";

	public final static String ALTERNATE_ITEM_PHYSICAL_ID = "AlternateItemPhysicalId";
	public final static String ALTERNATE_ITEM_CURRENT_STATE = "AlternateItemCurrentState";
	public final static String ALTERNATE_PRIMARY_ITEM_PHYSICAL_ID = "alternate_primary_item_physical_id";
	public final static String ALTERNATE_ITEM_TITLE = "AlternateItemTitle";
	public final static String ALTERNATE_ITEM_REVISION = "AlternateItemRevision";
	public final static String ALTERNATE_ITEM_SYMMETRIC = "Symmetric";
	public final static String APPLICABILITY = "Applicability";
	public final static String INSTANCE_SPLIT_APPLICABILITY = "InstanceSplitApplicability";

	/**
	 * REFERENCE_PHYSICALIDS and INSTANCE_PHYSICALIDS hold the same strings as REFERENCE_IDS and
	 * INSTANCE_IDS further down, so both names of each pair address one key, and changing only one
	 * of the pair splits them.
	 */
	public final static String REFERENCE_PHYSICALIDS = "referenceIds";
	public final static String INSTANCE_PHYSICALIDS = "instanceIds";
	public final static String PRODUCTS_PHYSICALIDS = "productsIds";        
	public final static String PARENT_PRODUCTS_PHYSICALID = "parentProductPhysicalId";
	public final static String SOURCE_REVISION_PRODUCT_PHYSICALID = "sourceProductPhysicalId";
	public final static String DESTINATION_REVISION_PRODUCT_PHYSICALID = "destProductPhysicalId";

	public final static String TITLE = "Title";
	public final static String PART_NUMBER = "PartNumber";

	public final static String PARENT_CONTEXT_TITLE = "ParentContextTitle";
	public final static String PARENT_CONTEXT_PHYSICALID = "ParentContextPhysicalid";
	public final static String PARENT_CONTEXT_LOGICALID = "ParentContextLogicalid";
	public final static String INSTANCE_CONTEXT_PHYSICALID = "InstanceContextPhysicalid";
	public final static String INSTANCE_CONTEXT_LOGICALID = "InstanceContextLogicalid";
	public final static String PARENT_CONTEXT_REVISION = "ParentContextRevision";
	public final static String INSTANCE_CONTEXT_TITLE = "InstanceContextTitle";

	/**
	 * STATUS names the qualification status key, and the four CURRENT_ values below are its
	 * possible values: in-work maps to "Proposed", frozen to "Frozen", released to "Qualified" and
	 * obsoleted to "Obsolete".
	 */
	public static final String STATUS = "AlternateQualificationStatus";
	public static final String CURRENT_INWORK = "Proposed";
	public static final String CURRENT_FROZEN = "Frozen";
	public static final String CURRENT_RELEASED = "Qualified";
	public static final String CURRENT_OBSOLETED = "Obsolete";
	/**
	 * CONTEXT_SCOPE names the usage scope key and has two range values, Strict and Subsequent; the
	 * context classes in this document only ever assign Strict.
	 */
	public static final String CONTEXT_SCOPE = "UsageRevisionScope";
	public static final String EXPRESSION_ALTERNATE_MANAGEMENT_ACTIVE_PARAMETER = "AlternateManagementActivationParameter";
	public static final String CONTEXT_SCOPE_RANGE_VALUE_STRICT = "Strict";
	public static final String CONTEXT_SCOPE_RANGE_VALUE_SUBSEQUENT = "Subsequent";
	public static final String TYPE_VPMREFERENCE = "VPMReference";
	public static final String RELATIONSHIP_VPMINSTANCE = "VPMInstance";
	/**
	 * PRODUCT_STATE_RELEASED and MODEL_PRODUCT_STATE_RELEASE below are different strings,
	 * "RELEASED" and "Release", so they cannot be used in place of each other.
	 */
	public static final String PRODUCT_STATE_RELEASED = "RELEASED";
	public static final String CHECK_APPLICABILITY_REFERENCE_ONLY = "CheckApplicableOnlyForReference";
	/**
	 * AlternateItemWUCService uses KEY_OPERATION as the only key of the JSON description it gives
	 * each user fact. The three OPERATION_ values that follow are a separate set of operation
	 * names.
	 */
	public static final String KEY_OPERATION = "Operation";
	public static final String KEY_CONFIG_CONTEXT_PHYSICALID = "ConfigContextPhysicalId";
	public static final String OPERATION_ALTERNATE = "Alternate";
	public static final String OPERATION_INSTANCE_SUBSTITUTE = "InstanceSubstitute";
	public static final String OPERATION_REFERENCE_SUBSTITUTE = "ReferenceSubstitute";
	public static final String MODEL_PRODUCT_STATE_RELEASE = "Release";
	public static final String INCLUDE_OTHER_CONTEXT = "IncludeOtherContext";
	public static final String ALTERNATE_REFERENCE_OBJ_TITLE = "Interchangeability for";
	/**
	 * ALTERNATE_PROPOSEDFOR is a key whose values are the three CONSTANT_PROPOSEFOR_ strings
	 * below: all, instance or reference.
	 */
	public static final String ALTERNATE_PROPOSEDFOR = "Proposefor";
	public static final String CONSTANT_PROPOSEFOR_ALL = "ProposeforAll";
	public static final String CONSTANT_PROPOSEFOR_INSTANCE = "ProposeforInstance";
	public static final String CONSTANT_PROPOSEFOR_REFERENCE =  "ProposeforReference";
	public static final String WORK_UNDER_CHANGE_ACTION_PHY_ID = "WorkUnderChangeActionPhyId";
	public static final String BUILD_GETITEMS_RESULT_FOR_OTHERSERVICES = "BuildGetResultForOtherServices";
	public static final String CONST_CONFIGURED_CONTEXT_PRODUCT = "ConfiguredContextProduct";
	/**
	 * AlternateItemWUCService passes this value as the select expression for an object's or
	 * connection's physical id.
	 */
	public static final String PHYSICAL_ID = "physicalid";
	public static final String INSTANCE_IDS = "instanceIds";
	public static final String REFERENCE_IDS = "referenceIds";
	public static final String PARAM_ROOT_SPACE_URL = "root3DSpaceUrl";

	/**
	 * These are plain type and relationship names; AlternateItemWUCService looks up relationship
	 * names through AlternateReferenceService rather than reading these constants.
	 */
	public static final String RELATIONSHIP_ALTERNATE_OF = "Alternate Of";
	public static final String TYPE_ALTERNATE_REFERENCE = "Alternate Reference";

	public static final String COOKIE_STRING = "COOKIE";
	public static final String SECURITY_TOKEN_STRING = "securitytoken";

	/**
	 * Property names in the ds6w namespace. DS6W_PART_NUMBER and DS6W_REVISION use the ds6wg
	 * prefix instead, and DS6W_CURRENT and DS6W_CHANGE_ID carry no prefix at all.
	 */
	public static final String DS6W_TYPE     = "ds6w:type";
	public static final String DS6W_LABEL  = "ds6w:label";
	public static final String DS6W_DESCRIPTION = "ds6w:description";
	public static final String DS6W_GLOBAL_TYPE = "ds6w:globalType";
	public static final String DS6W_GLOBAL_TYPE_PART = "ds6w:Part";
	public static final String DS6W_PART_NUMBER = "ds6wg:EnterpriseExtension.V_PartNumber";
	public static final String DS6W_IDENTIFIER = "ds6w:identifier";
	public static final String DS6W_REVISION = "ds6wg:revision";
	public static final String DS6W_STATUS = "ds6w:status";
	public static final String DS6W_CURRENT = "current";
	public static final String DS6W_CHANGE_ID = "change_id";

	public static final String ALTERNATE_STATUS = "ALTERNATE_STATUS";

	/**
	 * Keys for up to three path elements, each with a physical and logical id; only elements 2 and
	 * 3 also have a type key.
	 */
	public static final String ContextScope = "ContextScope";
	public static final String Element_1_PhysicalId = "Element_1_PhysicalId";
	public static final String Element_1_LogicalId = "Element_1_LogicalId";
	public static final String Element_2_LogicalId = "Element_2_LogicalId";
	public static final String Element_2_PhysicalId = "Element_2_PhysicalId";
	public static final String Element_3_PhysicalId = "Element_3_PhysicalId";
	public static final String Element_2_type = "Element_2_type";
	public static final String Element_3_LogicalId = "Element_3_LogicalId";
	public static final String Element_3_type = "Element_3_type";

	public static final String ALT_REF_OBJECTS = "AlternateReferenceObjects";

	public static final String RELATIONSHIP_ALTERNATE_ITEM = "Alternate Item";
	public static final String RESULTS = "results";

	/**
	 * The CVSERVLET_ constants and the generic NAME and VALUE constants below are key names for
	 * attribute, path and id entries.
	 */
	public static final String CVSERVLET_ATTRIBUTES = "attributes";
	public static final String CVSERVLET_PATH = "path";
	public static final String NAME = "name";
	public static final String VALUE = "value";
	public static final String CVSERVLET_DID = "did";

	/**
	 * Icon and thumbnail keys, both as combined names and as separate name keys, plus small and
	 * large icon keys.
	 */
	public static final String ICON__DEFAULT_THUMBNAIL_2D = "icon__default_thumbnail_2d";
	public static final String ICON = "icon";
	public static final String THUMBNAIL_2D = "thumbnail_2d";
	public static final String ICON_NAME = "Icon_Name";
	public static final String THUMBNAIL_2D_NAME = "Thumbnail_2d_Name";
	public static final String CONSTANT_SMALL_ICON = "smallIcon";
	public static final String CONSTANT_LARGE_ICON = "largeIcon";
	public static final String CONST_INCLUDE_REFERENCE_SUBSTITUTE =  "IncludeReferenceSubstitute";
	public static final String CONSTANT_BG_TITLE = "Alternate Carryover";
	public static final String CONSTANT_BG_EXECUTING = "AlternateCarryOverRunninginBackground";
	public static final String SKIP_STRICT_WUC_CHECK = "SkipStrictWUCRequiredCheck";
    /**
     * Evaluates to "VPMInstance,MustBeMadeFrom", a comma-separated list, so renaming
     * RELATIONSHIP_VPMINSTANCE also changes this value.
     */
    public static final String INSTANCE_RELATIONSHIP_SUPPORTED = RELATIONSHIP_VPMINSTANCE + "," + "MustBeMadeFrom" ;
}
