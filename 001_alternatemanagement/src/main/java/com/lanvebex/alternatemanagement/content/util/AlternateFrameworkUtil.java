package com.lanvebex.alternatemanagement.content.util;

import com.lanvebex.alternatemanagement.content.datastorage.AlternateContextPathsService;
import com.lanvebex.alternatemanagement.content.datastorage.AlternateReferenceService;
import com.lanvebex.alternatemanagement.content.exceptions.AlternateFrameworkException;
import com.lanvebex.alternatemanagement.content.extensions.AlternateExtensionServiceProvider;
import com.lanvebex.alternatemanagement.content.kernel.KernelService;
import com.lanvebex.alternatemanagement.services.IAlternateExtension;
import com.lanvebex.content.utilities.BackgroudJobServices;
import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.enovia.changeaction.interfaces.IChangeAction;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicFactory;
import com.lanvebex.iPLMDictionaryPublicItf.IPLMDictionaryPublicItf;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;
import com.matrixone.apps.domain.util.FrameworkUtil;
import com.matrixone.apps.domain.util.PropertyUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonValue;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.BusinessObjectWithSelectItr;
import matrix.db.Context;
import matrix.db.ExpansionIterator;
import matrix.db.RelationshipWithSelect;
import matrix.db.RelationshipWithSelectItr;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Holder of static helpers for alternate management: string and JSON handling, display texts,
 * change actions, carry over and policy state names.
 */
public final class AlternateFrameworkUtil {
    private static final String REGISTEREDSUITE = "XEngineer";

	/***************************************************String Util Methods Start*********************************************************/
    /**
    * Checks whether the value is null, empty or the text "null".
    *
    * @param pValue
    * @return true if the value is null, empty or "null"
    */
    public static final boolean isNullOrEmpty(final String pValue) {
		// "null" in any case counts as empty, so "NULL" or "Null" coming from a request or a
		// select gives true.
		return ((pValue == null) || ("".equals(pValue)) || ("null".equalsIgnoreCase(pValue)));
	}

	/**
	 * Negation of {@link #isNullOrEmpty(String)}.
	 *
	 * @param pValue
	 * @return true if the value holds real content
	 */
	public static final boolean isNotNullAndNotEmpty(final String pValue) {
		return !(isNullOrEmpty(pValue));
	}
	/**
	 * <b>API</b> to get String value of a given Key in JSON Object. <br/>
	 * The API perform String value extraction without quotes <br/>
	 * <b>For
	 * Example : </b><br/>
	 * <ul>
	 * <li>"key" = "value" - will as "value"</li>
	 * <li>"Key" = null - will return ""</li>
	 * <li>"Key" = value - will return "value"</li>
	 * </ul>
	 *
	 *
	 * @param pJsonObject
	 * @param key
	 * @return String value of a given key in JSON Object
	 */
    public static final String getJsonStringValueForKey(final JsonObject pJsonObject, final String key) {
		if (pJsonObject == null) {
			return "";
		}
		// A missing key and a JSON null both give "", so callers cannot tell them apart.
		if (!pJsonObject.containsKey(key) || JsonValue.ValueType.NULL.equals(pJsonObject.get(key).getValueType())) {
			return "";
		}
		if (JsonValue.ValueType.STRING.equals(pJsonObject.get(key).getValueType())) {
			// String values are trimmed here, unlike getJsonStringValue, which returns them as
			// stored.
			return pJsonObject.getString(key).trim();
		} else {
			// Numbers, booleans, arrays and objects come back as their JSON text, e.g. 5 gives "5"
			// and {"a":"b"} gives {"a":"b"} with its inner quotes.
			return pJsonObject.get(key).toString().trim();
		}
	}

	/**
	 * <b>API</b> to get String[] values of a JSON Array. <br/>
	 * A null array gives an empty String[].
	 *
	 * @param pArray
	 * @return String[] values of the JSON Array
	 */
    public static final String[] getValues(final JsonArray pArray) {
		if (pArray == null) {
			return new String[0];
		}
		String[] lStrValues = new String[pArray.size()];
		for (int li_Counter = 0; li_Counter < pArray.size(); li_Counter++) {
			// Every element must be a JSON string; getString throws ClassCastException for
			// numbers, objects or nulls.
			lStrValues[li_Counter] = pArray.getString(li_Counter);
		}
		return lStrValues;
	}

	/**
	 * <b>API</b> to get StringList values of a JSON Array. <br/>
	 * A null array gives an empty StringList.
	 *
	 * @param pArray
	 * @return StringList values of the JSON Array
	 */
    public static final StringList getValuesInStringList(final JsonArray pArray) {
		if (pArray == null) {
			return new StringList();
		}
		StringList lStrListValues = new StringList(pArray.size());
		for (int li_Counter = 0; li_Counter < pArray.size(); li_Counter++) {
			lStrListValues.add(pArray.getString(li_Counter));
		}
		return lStrListValues;
	}
	/**
	 * <b>API</b> to get the actual schema name of custom schema.
	 *
	 * @param context
	 * @param schemaName
	 * @return String
	 */
    public static final String getActualSchemaName(final Context context, final String schemaName) {
		return PropertyUtil.getSchemaProperty(context, schemaName);
	}

	/**
	 * <b>API</b> to get the symbolic name based on true name. <br/>
	 * If no symbolic name is found, the given type name is returned
	 *
	 * @param context
	 * @param pTypeName
	 * @return String
	 * @throws MatrixException
	 */
    public static final String getTypeSymbolicName(final Context context, final String pTypeName) throws MatrixException {
		String lStrSymbolicName = FrameworkUtil.getAliasForAdmin(context, "type", pTypeName, true);
		// With no alias registered, the true type name is used, so the result is never empty for a
		// non-empty input.
		lStrSymbolicName = isNullOrEmpty(lStrSymbolicName) ? pTypeName : lStrSymbolicName;
		return lStrSymbolicName;
	}

    /**
     * <b>API</b> to get the alternate extension service for an object
     *
     * @param context
     * @param obid
     * @return IAlternateExtension
     * @throws MatrixException
     */
    public static final IAlternateExtension getAlternateExtensions(final Context context, final String obid) throws MatrixException {
		return AlternateExtensionServiceProvider.getAlternateExtensionService(context, obid);
	}

	/**
	 * <b>API</b> to get Size of List
	 *
	 * @param pList
	 * @return int
	 */
    public static final int getSize(final List pList) {
		return (pList == null) ? 0 : pList.size();
	}

	/**
	 * <b>API</b> to get the display key value based on key parameter
	 *
	 * @param pContext
	 * @param pKey
	 * @return String
	 */
    public static final String getDisplayPropertyValue(final Context pContext, final String pKey) {
		String pDisplayValue = null;
		try {
			// Texts are looked up under the REGISTEREDSUITE suite in the session language; if the
			// lookup fails, the raw key is shown instead.
			pDisplayValue = EnoviaResourceBundle.getProperty(pContext, AlternateFrameworkUtil.REGISTEREDSUITE,pKey, pContext.getSession().getLanguage());
		} catch (final Exception e) {
			pDisplayValue = pKey;
		}
		return pDisplayValue;
	}

	/**
	 * <b>API</b> to get a icon based on the size
	 *
	 * @param pContext
	 * @param pgeometry
	 * @param pIconName
	 * @return String
	 */
    public static final String getTypeIconBasedOnSize(final Context pContext, final String pgeometry, final String pIconName) {
		try {
			// The key is built from both parts, e.g. "small" and "iconA" give
			// "emxFramework.small.iconA"; any lookup failure gives "".
			return EnoviaResourceBundle.getProperty(pContext, "emxFramework." + pgeometry + "." + pIconName);
		} catch (final Exception e) {
			return "";
		}
	}

	/**
	 * Builds a user message from the display key, filling $1/$2 with name and revision of the
	 * first object and $3/$4 with those of the second object when given.
	 *
	 * @param pContext
	 * @param pKey
	 * @param pOId
	 * @param bmo
	 * @return the message
	 * @throws MatrixException
	 */
	public static final String getAltSubUserMessage(final Context pContext, final String pKey, final BusinessObject pOId, final BusinessObject bmo) throws MatrixException {
		final String lStrTempValue = getDisplayPropertyValue(pContext, pKey);

		final BusinessObjectWithSelect lReferenceWOS = KernelService.getBusinessObjectInfo(pContext, pOId, new String[] { "attribute[PLMEntity.V_Name]", "revision" });
		// String.replace swaps every occurrence, e.g. "$1 rev $2" with name "Bolt" and revision
		// "B" gives "Bolt rev B".
		String lStrMsg = lStrTempValue.replace("$1", lReferenceWOS.getSelectData("attribute[PLMEntity.V_Name]")).replace("$2", lReferenceWOS.getSelectData("revision"));

		// Without a second object, any $3 and $4 in the text stay as they are.
		if (bmo != null) {
			final BusinessObjectWithSelect lSubstitutedWOS = KernelService.getBusinessObjectInfo(pContext, bmo, new String[] { "attribute[PLMEntity.V_Name]", "revision" });
			lStrMsg = lStrMsg.replace("$3", lSubstitutedWOS.getSelectData("attribute[PLMEntity.V_Name]")).replace("$4", lSubstitutedWOS.getSelectData("revision"));
		}
		return lStrMsg;
	}

	/**
	 * Collects display information for the references, instances and products of the request,
	 * keyed by physical id.
	 *
	 * @param pContext
	 * @param pRequestJSON
	 * @return context information keyed by physical id
	 * @throws MatrixException
	 */
    public static final JsonObject getContextItemsInfo(final Context pContext, final JsonObject pRequestJSON) throws MatrixException {
		// A missing array gives an empty String[], so its section below is skipped; present arrays
		// must hold only strings.
		final String[] lReferenceIds = AlternateFrameworkUtil.getValues(pRequestJSON.getJsonArray("referenceIds"));
		final String[] lInstanceIds = AlternateFrameworkUtil.getValues(pRequestJSON.getJsonArray("instanceIds"));
		final String[] lProductsIds = AlternateFrameworkUtil.getValues(pRequestJSON.getJsonArray("productsIds"));

		final JsonObjectBuilder lContextInfoObj = Json.createObjectBuilder();

		if (lReferenceIds.length > 0) {
			final BusinessObjectWithSelectItr lWOSItr = KernelService.getBusinessObjectInfo(pContext, lReferenceIds, new StringList(new String[] { "attribute[PLMEntity.V_Name]", "revision", "physicalid" }));
			while (lWOSItr.next()) {
				final BusinessObjectWithSelect aWOS = lWOSItr.obj();
				// The entry is stored as a JSON string holding JSON text, not as a nested object,
				// so readers must parse it again.
				final String lBO = Json.createObjectBuilder().add("ParentContextTitle", aWOS.getSelectData("attribute[PLMEntity.V_Name]")).add("ParentContextRevision", aWOS.getSelectData("revision")).build().toString();
				// JsonObjectBuilder replaces an earlier value under the same name, so an id given
				// in more than one list keeps the last value written.
				lContextInfoObj.add(aWOS.getSelectData("physicalid"), lBO);
			}
		}
		if (lInstanceIds.length > 0) {
			final RelationshipWithSelectItr lWOSItr = KernelService.getRelationshipWithSelect(pContext, lInstanceIds, new String[] { "attribute[PLMInstance.PLM_ExternalID]", "from.attribute[PLMEntity.V_Name]", "from.revision",
					"physicalid" });
			while (lWOSItr.next()) {
				final RelationshipWithSelect aWOS = lWOSItr.obj();
				final String lBO = Json.createObjectBuilder().add("ParentContextTitle", aWOS.getSelectData("from.attribute[PLMEntity.V_Name]")).add("ParentContextRevision", aWOS.getSelectData("from.revision"))
						.add("InstanceContextTitle", aWOS.getSelectData("attribute[PLMInstance.PLM_ExternalID]")).build().toString();
				lContextInfoObj.add(aWOS.getSelectData("physicalid"), lBO);
			}
		}

		if (lProductsIds.length > 0) {
			final BusinessObjectWithSelectItr lWOSItr = KernelService.getBusinessObjectInfo(pContext, lProductsIds, new StringList(new String[] { "attribute[Marketing Name]", "physicalid" }));
			while (lWOSItr.next()) {
				final BusinessObjectWithSelect aWOS = lWOSItr.obj();
				// Products map to the plain marketing name, not to JSON text like references and
				// instances.
				lContextInfoObj.add(aWOS.getSelectData("physicalid"), aWOS.getSelectData("attribute[Marketing Name]"));
			}
		}

		return lContextInfoObj.build();
	}

	/**
	 * API to convert a StringList to an array of strings
	 * @param stringList
	 * @return
	 */
    public static final String[] getStringArray(final StringList stringList) {
		return stringList.toArray(new String[] {});
	}


	/**
	 * API to convert a list of strings to a StringList
	 * @param pArray
	 * @return
	 */
    public static final StringList getValuesInStringList(final List<String> pArray) {
		StringList lStrList = new StringList();
		lStrList.addAll(pArray);
		return lStrList;
	}

	/**
	 * License check hook; performs no check.
	 * @param logginedContext
	 * @param pObjectIds
	 * @throws MatrixException
	 */
    public static final void checkLicense(final Context logginedContext, final String[] pObjectIds) throws MatrixException {
	}

	/**
	 * constructs JsonObject from String
	 * @param pJsonString
	 * @return
	 */
    public static final JsonObject readJsonObjectFromString(final String pJsonString) {
		// Empty input or the text "null" gives an empty object instead of a parse error.
		if (isNullOrEmpty(pJsonString)) {
			return Json.createObjectBuilder().build();
		}
		final JsonReader lJsonReader = Json.createReader(new StringReader(pJsonString));
		// Text that is not a single JSON object makes readObject throw.
		final JsonObject lJsonObject = lJsonReader.readObject();
		lJsonReader.close();
		return lJsonObject;
	}

	public static final boolean isWorkUnderChangeSelected(final Context logginedContext) {
		final String lUserSelectedWorkUnderChange = getUserSelectedWorkUnderChange(logginedContext);
		// Failures reading the active change count as no change selected, because
		// getUserSelectedWorkUnderChange returns "" on any exception.
		return isNotNullAndNotEmpty(lUserSelectedWorkUnderChange);
	}

	/**
	 * Returns the active change on the context, or "" if it cannot be read.
	 *
	 * @param logginedContext
	 * @return
	 */
    public static final String getUserSelectedWorkUnderChange(final Context logginedContext) {
		try {
			return ChangeActionFactory.CreateChangeActionFactory().getActiveChangeOnContext(logginedContext);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 *
	 * @param logginedContext
	 * @param pString
	 * @throws Exception
	 */
    public static final void setChangeOnTransaction(final Context logginedContext, final String pString) throws Exception {
		// An empty id leaves the transaction unchanged.
		if (isNotNullAndNotEmpty(pString)) {
			ChangeActionFactory.CreateChangeActionFactory().setChangeOnTransaction(logginedContext, pString);
		}
	}

	/**
	 *
	 * @param logginedContext
	 * @param pString
	 * @throws Exception
	 */
    public static final void unsetChangeOnTransaction(final Context logginedContext, final String pString) throws Exception {
		if (isNotNullAndNotEmpty(pString)) {
			// The id only decides whether the call is made; it is not passed on.
			ChangeActionFactory.CreateChangeActionFactory().unsetChangeOnTransaction(logginedContext);
		}
	}
	/**
	 * Adds the given items to the change action as obsolete activities.
	 *
	 * @param context
	 * @param affectedItemIds
	 * @param customOBID
	 * @throws MatrixException
	 */
    public static final void connectAffectedItemsForObsolete(final Context context, final String[] affectedItemIds, final String customOBID) throws MatrixException {
		try {
			IChangeAction lChangeAction = ChangeActionFactory.CreateChangeActionFactory().retrieveChangeActionFromDatabase(context, customOBID);
			for (String lObjectId : affectedItemIds) {
				// Each id gets its own none-proposed change carrying an obsolete activity; any
				// failure surfaces as a MatrixException wrapping the cause.
				lChangeAction.createNoneProposedChange(context, new BusinessObject(lObjectId)).createChangeStatusObsoleteActivity(context, 0, null, null);
			}
		} catch (Exception e) {
			throw new MatrixException(e);
		}
	}

	/**
	 * API to check whether the given object is configured product
	 * @param context
	 * @param lObjectId
	 * @return
	 * @throws MatrixException
	 */
    public static final boolean isConfiguredProduct(Context context, String lObjectId) throws MatrixException {
		String isConfiguredProduct = KernelService.getBusinessObjectInfo(context, lObjectId, "from[VPLMrel/PLMConnection/V_Owner]");
		// The select yields boolean text; it is compared ignoring case, so "TRUE" and "true" both
		// count.
		return "True".equalsIgnoreCase(isConfiguredProduct);
	}

	/****************** JsonUtil Start **************************/
	/**
	 * <b>API</b> to get JsonArray values.
	 *
	 * @param pStrJsonArray
	 * @return JsonArray
	 */
    public static JsonArray getJsonArray(final String[] pStrJsonArray) {
		final JsonArrayBuilder lJsonBuilder = Json.createArrayBuilder();
		for (int i = 0; i < pStrJsonArray.length; i++) {
			lJsonBuilder.add(pStrJsonArray[i]);
		}
		return lJsonBuilder.build();
	}

	/**
	 * <b>API</b> to get String value at a given index in JSON Array. <br/>
	 * The API perform String value extraction without quotes; an index out of range or a null value gives ""
	 *
	 * @param pJsonArray
	 * @param index
	 * @return String value at the given index in JSON Array
	 */
    public static String getJsonStringValue(final JsonArray pJsonArray, final int index) {
		// Index must not be negative; an index past the end or a JSON null gives "".
		if ((index >= pJsonArray.size()) || JsonValue.ValueType.NULL.equals(pJsonArray.get(index).getValueType())) {
			return "";
		}
		if (JsonValue.ValueType.STRING.equals(pJsonArray.get(index).getValueType())) {
			// Unlike getJsonStringValueForKey, the text is not trimmed.
			return pJsonArray.getString(index);
		} else {
			return pJsonArray.get(index).toString();
		}
	}

	/**
	 * Update the contents in JSON Array to Array Builder
	 *
	 * @param pJsonArray
	 * @param pJsonBuilder
	 * @return
	 */
    public static JsonArrayBuilder updateJsonArrayContents(final JsonArray pJsonArray, final JsonArrayBuilder pJsonBuilder) {
		if (pJsonArray == null) {
			return pJsonBuilder;
		}
		for (int i = 0; i < pJsonArray.size(); i++) {
			// Values are appended after whatever the builder already holds, in array order.
			pJsonBuilder.add(pJsonArray.get(i));
		}
		return pJsonBuilder;
	}

	/**
	 * API to clone Key value pair to JSON Object
	 *
	 * @param pJsonObject
	 * @param pStrKey
	 * @param pStrValue
	 * @return
	 */
    public static final JsonObject updateJsonObject(final JsonObject pJsonObject, final String pStrKey, final String pStrValue) {
		// Any null argument returns the given object itself, which is null when pJsonObject is
		// null.
		if ((pJsonObject == null) || (pStrKey == null) || (pStrValue == null)) {
			return pJsonObject;
		}
		final JsonObjectBuilder lModifiedJsonObjectBuilder = Json.createObjectBuilder();
		pJsonObject.entrySet().forEach(lEntry -> lModifiedJsonObjectBuilder.add(lEntry.getKey(), lEntry.getValue()));
		// Added after the copy, so an existing key with the same name gets the new value.
		lModifiedJsonObjectBuilder.add(pStrKey, pStrValue);
		return lModifiedJsonObjectBuilder.build();
	}

	/**
	 * API to clone Key value pair to JSON Object
	 *
	 * @param pJsonObject
	 * @param pStrKey
	 * @param pJsonArrayValue
	 * @return
	 */
    public static final JsonObject updateJsonObject(final JsonObject pJsonObject, final String pStrKey, final JsonArray pJsonArrayValue) {
		if ((pJsonObject == null) || (pStrKey == null) || (pJsonArrayValue == null)) {
			return pJsonObject;
		}
		final JsonObjectBuilder lModifiedJsonObjectBuilder = Json.createObjectBuilder();
		pJsonObject.entrySet().forEach(lEntry -> lModifiedJsonObjectBuilder.add(lEntry.getKey(), lEntry.getValue()));
		// Added after the copy, so an existing key with the same name gets the new array.
		lModifiedJsonObjectBuilder.add(pStrKey, pJsonArrayValue);
		return lModifiedJsonObjectBuilder.build();
	}

	/**
	 * API to clone Key value pair to JSON Object
	 *
	 * @param pJsonObject
	 * @param pStrKey
	 * @param pJsonObject2
	 * @return
	 */
    public static final JsonObject updateJsonObject(final JsonObject pJsonObject, final String pStrKey, final JsonObject pJsonObject2) {
		if ((pJsonObject == null) || (pStrKey == null) || (pJsonObject2 == null)) {
			return pJsonObject;
		}
		final JsonObjectBuilder lModifiedJsonObjectBuilder = Json.createObjectBuilder();
		pJsonObject.entrySet().forEach(lEntry -> lModifiedJsonObjectBuilder.add(lEntry.getKey(), lEntry.getValue()));
		// Added after the copy, so an existing key with the same name gets the new object.
		lModifiedJsonObjectBuilder.add(pStrKey, pJsonObject2);
		return lModifiedJsonObjectBuilder.build();
	}

	/**
	 * <b>API</b> to get String value of a given Key in JSON Object. <br/>
	 * The API perform String value extraction without quotes <br/>
	 * <b>For
	 * Example : </b><br/>
	 * <ul>
	 * <li>"key" = "value" - will as "value"</li>
	 * <li>"Key" = null - will return ""</li>
	 * <li>"Key" = value - will return "value"</li>
	 * </ul>
	 *
	 *
	 * @param pJsonObject
	 * @param key
	 * @return String value of a given key in JSON Object
	 */
    public static String getJsonStringValue(final JsonObject pJsonObject, final String key) {
		if ((pJsonObject == null) || (!pJsonObject.containsKey(key)) || JsonValue.ValueType.NULL.equals(pJsonObject.get(key).getValueType())) {
			return "";
		}
		if (JsonValue.ValueType.STRING.equals(pJsonObject.get(key).getValueType())) {
			return pJsonObject.getString(key);
		} else {
			return pJsonObject.get(key).toString();
		}
	}

	/**
	 * <b>API</b> to get boolean value of a given Key in JSON Object. <br/>
	 * <b>For
	 * Example : </b><br/>
	 * <ul>
	 * <li>"key" = "value" - will as false</li>
	 * <li>"Key" = null - will return false</li>
	 * <li>"Key" = value - will return false</li>
	 * </ul>
	 *
	 * @param pJsonObject
	 * @param key
	 * @return
	 */
    public static boolean getJsonBooleanValue(final JsonObject pJsonObject, final String key) {
		if ((pJsonObject == null) || (!pJsonObject.containsKey(key)) || JsonValue.ValueType.NULL.equals(pJsonObject.get(key).getValueType())) {
			return false;
		}
		// Real JSON booleans are read directly.
		if (JsonValue.ValueType.TRUE.equals(pJsonObject.get(key).getValueType()) || JsonValue.ValueType.FALSE.equals(pJsonObject.get(key).getValueType())) {
			return pJsonObject.getBoolean(key);
		} else {
			// Other values are read as text with Boolean.valueOf: "TRUE" gives true, while "yes",
			// "1" or the number 1 give false.
			return Boolean.valueOf(AlternateFrameworkUtil.getJsonStringValue(pJsonObject, key));
		}
	}

	/****************** JsonUtil End **************************/

	/**
	 * Get the duplicated instance information from End item path and substitutes its first level childs
	 * @param pContext
	 * @param pPathEndObjectId
	 * @param lSubstituteObjectId
	 * @return map of path end instance physical id to matching substitute instance physical id
	 * @throws MatrixException
	 */
    public static final Map<String,String>getDuplicatedInstanceIds(final Context pContext,final String pPathEndObjectId,final String lSubstituteObjectId)throws MatrixException{
    	final Map<String, String> lInstanceIDMap=new HashMap<String, String>();
    	// Either id empty gives an empty map without touching the database.
    	if(isNullOrEmpty(lSubstituteObjectId) || isNullOrEmpty(pPathEndObjectId)) {
    		return lInstanceIDMap;
    	}
    	final StringList lVPMInstanceBusSelectables=new StringList(new String[]{"physicalid","logicalid","to.physicalid"});
    	final StringList lVPMRefBusSelectables=new StringList(new String[]{"physicalid"});
    	final String lRelWhere ="to["+AlternateReferenceService.getRelationshipAlternateOf(pContext)+"]==True";
    	// Only first-level path end instances passing the where clause are kept; the substitute
    	// side below is expanded without it.
    	final ExpansionIterator lEXpi=KernelService.expandFrom(pContext, new BusinessObject(pPathEndObjectId), "VPMInstance,MustBeMadeFrom", lVPMRefBusSelectables, lVPMInstanceBusSelectables,lRelWhere, null);
    	ExpansionIterator lBOEXpi=null;
    	boolean lPathEndClosed=false;
    	boolean lSubstituteClosed=false;
    	try {
	    	Map<String, RelationshipWithSelect>lPathEndInstanceInfoMap=new HashMap<String, RelationshipWithSelect>();
	    	while(lEXpi.hasNext()){
	    		final RelationshipWithSelect lTempRel=lEXpi.next();
	    		// Keyed by logical id; if two instances share one, the later one wins.
	    		lPathEndInstanceInfoMap.put(lTempRel.getSelectData("logicalid"), lTempRel);
	    	}
	    	// The flags let the finally block close each iterator only when the normal path did
	    	// not.
	    	lEXpi.close();
	    	lPathEndClosed=true;
	    	// With no matching path end instances there is nothing to pair, so the substitute is
	    	// not expanded.
	    	if(lPathEndInstanceInfoMap.size() >0){
		    	RelationshipWithSelect lTempSub;
		    	lBOEXpi=KernelService.expandFrom(pContext, new BusinessObject(lSubstituteObjectId), "VPMInstance,MustBeMadeFrom", lVPMRefBusSelectables, lVPMInstanceBusSelectables, null, null);
				while(lBOEXpi.hasNext()){
					lTempSub=lBOEXpi.next();
					RelationshipWithSelect lTempEnd=lPathEndInstanceInfoMap.get(lTempSub.getSelectData("logicalid"));
					// A pair is recorded only when both instances share the logical id and point
					// to the same child, ignoring case, e.g. path end P1 and substitute S1 both
					// with logical id L1 and child C give P1 -> S1.
					if(lTempEnd!=null && lTempEnd.getSelectData("to.physicalid").equalsIgnoreCase(lTempSub.getSelectData("to.physicalid"))){
						lInstanceIDMap.put(lTempEnd.getSelectData("physicalid"), lTempSub.getSelectData("physicalid"));
					}
				}
				lBOEXpi.close();
				lSubstituteClosed=true;
	    	}
    	}
    	finally{
    		//Close the iterators that were not closed because of an error
    		if(!lPathEndClosed)
    		lEXpi.close();
    		if(!lSubstituteClosed && lBOEXpi!=null)
    		lBOEXpi.close();
    	}
		return lInstanceIDMap;

    }

    /**
     * Checks whether a carry over was already done or started in background for the context object
     *
     * @param pContext
     * @param pOpenedContextObjectId
     * @return
     * @throws MatrixException
     */
    public static final boolean isCarryOverOperationIsPerformed(final Context pContext,final String pOpenedContextObjectId)throws MatrixException{
    	// Existing IC objects on the paths' parent, or any connected "Alternate Carryover"
    	// background job, count as done, so a running job also blocks a new start.
    	if(AlternateContextPathsService.isAnyICObjectsPointingToPathsParent(pContext, pOpenedContextObjectId)){
    		return true;
    	}
    	return(BackgroudJobServices.getConnectedBackgroundJobObjects(pContext, pOpenedContextObjectId, "Alternate Carryover").size() > 0);
    }

    /**
     * The following API will excute the carry over process in background
     * @param pContext
     * @param pCarryOveAlternates
     * @param pOpenedContextObjectId
     * @return
     * @throws MatrixException
     */
    public static final int performCarryOverOperationInBackground(final Context pContext,final String pCarryOveAlternates,final String pOpenedContextObjectId)throws MatrixException{
    	// Checked first so that no license check or job creation happens for a context already
    	// carried over.
    	if(isCarryOverOperationIsPerformed(pContext, pOpenedContextObjectId)){
    		throw new AlternateFrameworkException(getDisplayPropertyValue(pContext, "AltSubManagment.Alternate.Validation.CarryoverOperationAlreadyPerfomed"));
    	}
    	//Will Perform License before starting the following operation
    	IAlternateExtension lAlternateExtension=getAlternateExtensions(pContext, pOpenedContextObjectId);
    	// License and parent revision checks throw before the job is created, so a failure leaves
    	// no job behind.
    	lAlternateExtension.checkLicense(pContext);
    	lAlternateExtension.validateForbidParentRevisionForAltUsage(pContext, pOpenedContextObjectId);

    	//Get the Opened context basic information
		final String lOpenedContextTitle=KernelService.getBusinessObjectInfo(pContext, new BusinessObject(pOpenedContextObjectId), new String[]{"attribute[PLMEntity.V_Name]"}).getSelectData("attribute[PLMEntity.V_Name]");

		//Parameters of the background job
		final Map<String,String> lInputParameterInformationMap=new HashMap<String,String>();
		// The background job runs this program and method with the arguments built below.
		lInputParameterInformationMap.put("Program", "ENOAlternateManagementTriggerServices");
		lInputParameterInformationMap.put("Method", "carryOverAlternatesWithContext");
		lInputParameterInformationMap.put("Title", "Alternate Carryover-"+lOpenedContextTitle);
		lInputParameterInformationMap.put("ContextObjectId", pOpenedContextObjectId);
		lInputParameterInformationMap.put("Description", "Alternate Carryover-"+lOpenedContextTitle);
		String[] lAlternateCarryOverArray=null;
		String lUserSelectedWorkUnderChange=getUserSelectedWorkUnderChange(pContext);
		// The argument array has two entries without an active change and three with one, the
		// change id last.
		if(isNullOrEmpty(lUserSelectedWorkUnderChange))
			lAlternateCarryOverArray =new String[]{pCarryOveAlternates,pOpenedContextObjectId};
		else
			lAlternateCarryOverArray =new String[]{pCarryOveAlternates,pOpenedContextObjectId,getUserSelectedWorkUnderChange(pContext)};

		BackgroudJobServices.executeProcessInBackground(pContext,lInputParameterInformationMap, lAlternateCarryOverArray);
		// Success always returns 0; failures surface only as exceptions.
		return 0;
    }

	/**
	 * getChangeControlledValue returns the change control value of the object, or null for NONE and ANY
	 * @param pContext UI context
	 * @param pObjectId business object
	 * @throws MatrixException exception
	 */

    public static final String getChangeControlledValue(final Context pContext,final String pObjectId)throws MatrixException{
		try {
			String lChangeControllerValue = ChangeActionFactory.CreateChangeActionFactory().getChangeControlFromPidList(pContext, new StringList(pObjectId)).get(pObjectId);
			// NONE and ANY both become null, so callers treat them as no specific change control;
			// other values are returned unchanged.
			return "NONE".equalsIgnoreCase(lChangeControllerValue) || "ANY".equalsIgnoreCase(lChangeControllerValue)?null:lChangeControllerValue;
		} catch (Exception e) {
			throw new MatrixException(e);
		}
	}

    public static final Map<String,String> getICObjectMaturityStateInfo(final Context pContext,final String pPolicyNameOfcustomObject)throws MatrixException {
    	Map<String,String>lReturnstatesInfo=new HashMap<String,String>();
    	// Each property gives a state key for the policy; a second lookup turns that key into the
    	// state name.
    	String lProposedState= PropertyUtil.getSchemaProperty(pContext, "policy", pPolicyNameOfcustomObject, "IPML.ChangeManagementStateInWork");
    	String lFreezenState= PropertyUtil.getSchemaProperty(pContext, "policy", pPolicyNameOfcustomObject, "IPML.ChangeManagementStateFrozen");
    	String lQualifiedState= PropertyUtil.getSchemaProperty(pContext, "policy", pPolicyNameOfcustomObject, "IPML.ChangeManagementStateRelease");
    	String lObsoleteState= PropertyUtil.getSchemaProperty(pContext, "policy", pPolicyNameOfcustomObject, "IPML.ChangeManagementStateObsolete");
    	// A state with no property is left out of the map, so callers must expect missing keys.
    	if(isNotNullAndNotEmpty(lProposedState)){
    		String lProposedStateValue=PropertyUtil.getSchemaProperty(pContext, "policy", pPolicyNameOfcustomObject, lProposedState);
    		if(isNullOrEmpty(lProposedStateValue)){
    			// When the second lookup finds nothing, the key from the first lookup is used as
    			// the state name.
    			lProposedStateValue=lProposedState;
    		}
    		lReturnstatesInfo.put("Proposed", lProposedStateValue);
    	}
    	if(isNotNullAndNotEmpty(lFreezenState)){
    		String lFreezenStateValue=PropertyUtil.getSchemaProperty(pContext, "policy", pPolicyNameOfcustomObject, lFreezenState);
    		if(isNullOrEmpty(lFreezenStateValue)){
    			lFreezenStateValue=lFreezenState;
    		}
    		lReturnstatesInfo.put("Frozen", lFreezenStateValue);
    	}
    	if(isNotNullAndNotEmpty(lQualifiedState)){
    		String lQualifiedStateValue=PropertyUtil.getSchemaProperty(pContext, "policy", pPolicyNameOfcustomObject, lQualifiedState);
    		if(isNullOrEmpty(lQualifiedStateValue)){
    			lQualifiedStateValue=lQualifiedState;
    		}
    		lReturnstatesInfo.put("Qualified", lQualifiedStateValue);
    	}

    	if(isNotNullAndNotEmpty(lObsoleteState)){
    		String lObsoleteStateValue=PropertyUtil.getSchemaProperty(pContext, "policy", pPolicyNameOfcustomObject, lObsoleteState);
    		if(isNullOrEmpty(lObsoleteStateValue)){
    			lObsoleteStateValue=lObsoleteState;
    		}
    		lReturnstatesInfo.put("Obsolete", lObsoleteStateValue);

    	}
    	return lReturnstatesInfo;
    }

	/**
	 *
	 * @param pContext
	 * @param pPolicyNameOfcustomObject
	 * @return
	 * @throws MatrixException
	 */
    public static final String getQualifiedMaturityStateName(final Context pContext,final String pPolicyNameOfcustomObject)throws MatrixException {
    	return getMaturityStateName(pContext, pPolicyNameOfcustomObject, "IPML.ChangeManagementStateRelease");
    }

	/**
	 *
	 * @param pContext
	 * @param pPolicyNameOfcustomObject
	 * @return
	 * @throws MatrixException
	 */
    public static final String getObsoleteMaturityStateName(final Context pContext,final String pPolicyNameOfcustomObject)throws MatrixException {
    	return getMaturityStateName(pContext, pPolicyNameOfcustomObject, "IPML.ChangeManagementStateObsolete");
    }

     /**
      *
      * @param pContext
      * @param pPolicyNameOfcustomObject
      * @return
      * @throws MatrixException
      */
     public static final String getProposedMaturityStateName(final Context pContext,final String pPolicyNameOfcustomObject)throws MatrixException {
    	 return getMaturityStateName(pContext, pPolicyNameOfcustomObject, "IPML.ChangeManagementStateInWork");
     }

	/**
	 * Same two-step lookup as getICObjectMaturityStateInfo, for one state.
	 */
	private static String getMaturityStateName(final Context pContext, final String pPolicyNameOfcustomObject,final String pStateInfo) throws MatrixException {
		String lStateValue=PropertyUtil.getSchemaProperty(pContext, "policy", pPolicyNameOfcustomObject, pStateInfo);
		String lStateName=lStateValue;
		if(isNotNullAndNotEmpty(lStateValue)){
			lStateName=PropertyUtil.getSchemaProperty(pContext, "policy", pPolicyNameOfcustomObject, lStateValue);
		}
		// Falls back to the first lookup's value, which is itself empty or null when the policy
		// has no such property.
		return isNullOrEmpty(lStateName)?lStateValue:lStateName;
	}


	/**
	 *
	 * @param pContext
	 * @param pObjectType
	 * @return
	 * @throws MatrixException
	 */
	public static final String getCustomizedPolicy(final Context pContext,final String pObjectType)throws MatrixException {
		IPLMDictionaryPublicItf lIPLMDictionaryPublicItf=(new IPLMDictionaryPublicFactory()).getDictionary();
		// The policy is computed from the dictionary class of the type, with an empty list as the
		// extra argument.
		return lIPLMDictionaryPublicItf.computeNewPolicyToUse2(pContext, lIPLMDictionaryPublicItf.getClass(pContext, pObjectType), new ArrayList<String>());
	}

}
