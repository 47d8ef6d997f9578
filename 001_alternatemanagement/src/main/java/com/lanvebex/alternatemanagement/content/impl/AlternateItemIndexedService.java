/*
 * Turns index-service responses about alternate items into flat alternate records and then groups
 * them by primary item. The instance entry point asks KernelIndexService for alternate reference
 * objects of the primaries, collects their physical ids and expands them; the JsonObject overload
 * then stores the caller's selection in fields and walks the expanded response. parseExpandedJson
 * flattens the response into a map keyed by did plus a list of paths; each three-element path
 * becomes one record via buildAlternateObject, which classifies the operation and asks the
 * extension service for applicability. The static buildResultArray later folds those records into
 * one object per primary physical id, keeping only applicable records in the wanted qualification
 * states.
 */
package com.lanvebex.alternatemanagement.content.impl;

import com.lanvebex.alternatemanagement.content.datastorage.AlternateContextService;
import com.lanvebex.alternatemanagement.content.dvo.AlternateItemInfo_IndexSelect;
import com.lanvebex.alternatemanagement.content.kernel.KernelIndexService;
import com.lanvebex.alternatemanagement.content.util.AlternateFrameworkUtil;
import com.lanvebex.alternatemanagement.services.IAlternateExtension;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.Hashtable;
import java.util.Map;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

public final class AlternateItemIndexedService {

  /**
   * Selection passed in by the caller; it is set on every call to the JsonObject overload before
   * it is read by isAlternateApplicable.
   */
  private JsonArray                       userSelectedSubstitutePhyIds       = null;
  /**
   * Passed unchanged to the extension service's isApplicable together with
   * contextRevisionPhyIdList.
   */
  private StringList                      userSelectedSubstituteLogicalIdList = new StringList();
  private StringList                      contextRevisionPhyIdList           = new StringList();
  /**
   * Overwritten on each call of the JsonObject overload, so the instance keeps the primaries of
   * its most recent call.
   */
  private JsonArray                       primaryPhysicalId;



  /**
   * Constructor
   * 
   * @param ctx
   *          - matrix.db.Context
   */
  public AlternateItemIndexedService(Context ctx) throws MatrixException {

  }

  /**
   * This method returns all the alternates of the given primary items using the index services.
   * 
   * @param context
   *          matrix.db.Context
   * @param primaryPhysicalids
   *          physical ids of the primary items
   * @param userSelectedSubstitutes
   *          physical ids of the substitutes selected by the user
   * @param option
   *          options passed to the index services
   * @return JsonArray of alternate objects, empty if no alternate reference is found
   * @throws Exception
   */
  public JsonArray getItemsUsingIndexServices(final Context context, final JsonArray primaryPhysicalids, final JsonArray userSelectedSubstitutes,
      final Hashtable<String, Object> option) throws Exception {

    // getAlternateRefInfo returns per-primary results, and getAlternateReferenceObjects merges
    // their ALT_REF arrays into a single array under AlternateReferenceObjects.
    JsonObject alternateReferenceObjects = getAlternateReferenceObjects(context,
        KernelIndexService.getAlternateRefInfo(context, primaryPhysicalids, option));

    JsonArray physicalIds = getReferenceIdForIndexData(context,
        alternateReferenceObjects.getJsonArray("AlternateReferenceObjects"));

    // Returning early means expand is never called with an empty id list; the caller gets an empty
    // array rather than an error.
    if (physicalIds.isEmpty()) {
      return Json.createArrayBuilder().build();
    }

    // The expand response is a JsonObject, so this call resolves to the other overload, which does
    // the parsing and record building.
    return getItemsUsingIndexServices(context, KernelIndexService.expand(context, physicalIds, option), primaryPhysicalids, userSelectedSubstitutes, option);

  }

  /**
   * This method returns all the alternates contained in an already expanded index response.
   * 
   * @param context
   *          matrix.db.Context
   * @param expandedResponse
   *          response of the expand call
   * @param primaryPhysicalids
   *          physical ids of the primary items
   * @param userSelectedSubstitutes
   *          physical ids of the substitutes selected by the user
   * @param option
   *          options map
   * @return JsonArray of alternate objects
   * @throws Exception
   */
  public JsonArray getItemsUsingIndexServices(final Context context, final JsonObject expandedResponse, final JsonArray primaryPhysicalids,
      final JsonArray userSelectedSubstitutes, final Hashtable<String, Object> option) throws Exception {
    // The fields must be set before getAlternateObjects runs, because the applicability check
    // reads userSelectedSubstitutePhyIds; each call replaces the values the previous call left.
    primaryPhysicalId = primaryPhysicalids;
    userSelectedSubstitutePhyIds = userSelectedSubstitutes;
    return getAlternateObjects(context, expandedResponse, option);
  }



  /**
   * Returns JsonArray Of Alternate Objects
   * 
   * @param context
   *          - Context Object
   * @param expandedResponse
   *          - JsonObject containing expandedAPI Data
   * @param option
   *          - options map
   * @return - JSONArray containing AlternateObjects All the alternate Data.
   * @throws Exception
   */
  private final JsonArray getAlternateObjects(Context context, JsonObject expandedResponse, Map<String, Object> option) throws Exception {
    // parsedData maps each did to its flattened attributes and also holds the collected paths
    // under the key path.
    JsonObject parsedData = parseExpandedJson(context, expandedResponse);
    JsonArray path = parsedData.getJsonArray("path");
    int pathSize = path.size();
    JsonArrayBuilder finalActualData = Json.createArrayBuilder();
    // Only paths of three ids are used
    for (int ii = 0; ii < pathSize; ii++) {
      JsonArray _pathArray = path.getJsonArray(ii);
      // A three-element path is read as parent reference, connection, child alternate item;
      // shorter or longer paths are skipped and produce no record.
      if (_pathArray.size() == 3) {
        // A did with no attribute entry yields null here, since JsonObject.getJsonObject returns
        // null for a missing key.
        JsonObject parent = parsedData.getJsonObject(AlternateFrameworkUtil.getJsonStringValue(_pathArray, 0));
        JsonObject connectionObject = parsedData.getJsonObject(AlternateFrameworkUtil.getJsonStringValue(_pathArray, 1));
        JsonObject child = parsedData.getJsonObject(AlternateFrameworkUtil.getJsonStringValue(_pathArray, 2));
        finalActualData.add(buildAlternateObject(context, parent, child, connectionObject, option));

      }
    }

    return finalActualData.build();

  }

  /**
   * Collects the physical ids of the given alternate reference objects.
   * 
   * @param context
   *          matrix.db.Context
   * @param alternateArray
   *          JsonArray of alternate reference objects
   * @return JsonArray of physical ids
   */
  public final JsonArray getReferenceIdForIndexData(Context context, JsonArray alternateArray) throws Exception {
    JsonArrayBuilder alternateReferenceObjectIds = Json.createArrayBuilder();
    for (int i = 0; i < alternateArray.size(); i++) {

      // JsonObject.getString throws if an entry lacks a string physicalid, so one bad reference
      // object fails the whole call.
      alternateReferenceObjectIds.add(alternateArray.getJsonObject(i).getString("physicalid"));
    }
    return alternateReferenceObjectIds.build();
  }

  /**
   * Builds one record from a path triple: item fields come from the child, reference and change
   * fields from the parent, and context ids from the connection's Element_1 and Element_2 values.
   */
  private JsonObject buildAlternateObject(Context context, final JsonObject parentObject, final JsonObject _alternateObject, final JsonObject connectionObject,
      Map<String, Object> option) throws MatrixException {
    JsonObjectBuilder builder = Json.createObjectBuilder();

    // Element_1 supplies the parent context and Element_2 the instance context; parentLid, despite
    // its name, holds the Element_2 logical id and is written as InstanceContextLogicalid.
    String parentPid = AlternateFrameworkUtil.getJsonStringValue(connectionObject, "Element_1_PhysicalId");
    String parentLid = AlternateFrameworkUtil.getJsonStringValue(connectionObject, "Element_2_LogicalId");
    String phyId = AlternateFrameworkUtil.getJsonStringValue(_alternateObject, "physicalid");
    String lifecyle = AlternateFrameworkUtil.getJsonStringValue(_alternateObject, "current");

    builder.add("Title", AlternateFrameworkUtil.getJsonStringValue(_alternateObject, "ds6w:label"));
    builder.add("revision", AlternateFrameworkUtil.getJsonStringValue(_alternateObject, "ds6wg:revision"));
    builder.add("AlternateItemCurrentState", lifecyle);// current
    builder.add("AlternateItemPhysicalId", phyId);
    builder.add("PrimaryItemPhysicalId", AlternateFrameworkUtil.getJsonStringValue(parentObject, "alternate_primary_item_physical_id"));
    builder.add("WorkUnderChangeActionPhyId", AlternateFrameworkUtil.getJsonStringValue(parentObject, "change_id"));

    builder.add("AlternateQualificationStatus", AlternateFrameworkUtil.getJsonStringValue(parentObject, "current"));
    builder.add("AlternateReferencePhysicalId", AlternateFrameworkUtil.getJsonStringValue(parentObject, "physicalid"));
    builder.add("InstanceContextPhysicalid", AlternateFrameworkUtil.getJsonStringValue(connectionObject, "Element_2_PhysicalId"));
    builder.add("InstanceContextLogicalid", parentLid);
    builder.add("ParentContextPhysicalid", parentPid);
    builder.add("ParentContextLogicalid", AlternateFrameworkUtil.getJsonStringValue(connectionObject, "Element_1_LogicalId"));
    // The operation depends only on which of the two connection physical ids is present;
    // buildResultArray later switches on this value.
    builder.add("Operation", getAlternateOperation(AlternateFrameworkUtil.getJsonStringValue(connectionObject, "Element_1_PhysicalId"),
        AlternateFrameworkUtil.getJsonStringValue(connectionObject, "Element_2_PhysicalId")));

    JsonObject tempObj = builder.build();

    // Applicability is computed from the record as built so far and added last, so the check can
    // read every field set above.
    return AlternateFrameworkUtil.updateJsonObject(tempObj, "Applicability", isAlternateApplicable(context, tempObj, option).toString());

  }

  /**
   * Asks the extension registered for the primary item whether this alternate applies, and returns
   * the answer as text.
   */
  private String isAlternateApplicable(Context context, JsonObject alternateJson, Map<String, Object> option) throws MatrixException {
    String _primaryItemLid = AlternateFrameworkUtil.getJsonStringValue(alternateJson, "Element_1_LogicalId");
    String _primaryItemPid = AlternateFrameworkUtil.getJsonStringValue(alternateJson, "PrimaryItemPhysicalId");
    String _alternatePid = AlternateFrameworkUtil.getJsonStringValue(alternateJson, "AlternateItemPhysicalId");
    String lifeCycle = AlternateFrameworkUtil.getJsonStringValue(alternateJson, "AlternateItemCurrentState");

    // The extension service is looked up by primary physical id, so alternates of different
    // primaries may be judged by different extensions.
    IAlternateExtension service = AlternateFrameworkUtil.getAlternateExtensions(context, _primaryItemPid);
    // The fourth argument is true only when a primary logical id was found in the record.
    AlternateContextService alternateContext = new AlternateContextService(context, _primaryItemLid, getModelPhysicalId(alternateJson),
        AlternateFrameworkUtil.isNotNullAndNotEmpty(_primaryItemLid), service);

    // The same model physical id is passed both inside the item info context and as its own
    // argument; the option map given to this class is not forwarded, and a fresh empty Hashtable
    // is passed instead.
    return String.valueOf(service.isApplicable(context, new AlternateItemInfo_IndexSelect(_primaryItemPid, _alternatePid, lifeCycle, alternateContext, alternateJson),
        contextRevisionPhyIdList, AlternateFrameworkUtil.getValuesInStringList(userSelectedSubstitutePhyIds), userSelectedSubstituteLogicalIdList,
        getModelPhysicalId(alternateJson), null, new Hashtable<String, Object>()));
  }

  /**
   * fetch the modelPhyId from the @param : alternateJson
   * 
   * @param alternateJson
   *          a aternate Object
   * @return modelPhyId
   * @throws MatrixException
   */
  private String getModelPhysicalId(JsonObject alternateJson) throws MatrixException {
    return AlternateFrameworkUtil.getJsonStringValueForKey(alternateJson, "ModelPhysicalId");
  }

  /**
   * Example: both ids non-empty gives InstanceSubstitute, only the parent id gives
   * ReferenceSubstitute, and an instance id without a parent id falls to Alternate.
   */
  private String getAlternateOperation(String _parentContextPID, String _instanceContextPID) {
    String _operation = null;

    if (AlternateFrameworkUtil.isNotNullAndNotEmpty(_parentContextPID) && AlternateFrameworkUtil.isNotNullAndNotEmpty(_instanceContextPID)) {
      _operation = "InstanceSubstitute";
    } else if (AlternateFrameworkUtil.isNotNullAndNotEmpty(_parentContextPID)) {
      _operation = "ReferenceSubstitute";
    } else {
      _operation = "Alternate";
    }

    return _operation;
  }



  /**
   * Returns a JSON Object containing Array of all the Alternate Objects. This method expects the response of
   * KernelIndexService.getAlternateRefInfo.
   * 
   * @param context
   *          matrix.db.Context
   * @param alternateRefInfo
   *          JsonObject returned from KernelIndexService.getAlternateRefInfo
   * @return JsonObject
   * 
   */
  public final JsonObject getAlternateReferenceObjects(Context context, JsonObject alternateRefInfo) throws Exception {

    // Results without outputs or without an ALT_REF array add nothing, so the returned array may
    // be empty but the key is always present.
    JsonObjectBuilder referenceObject = Json.createObjectBuilder();

    JsonArray results = alternateRefInfo.getJsonArray("result");
    JsonArrayBuilder alternateReferenceObjects = Json.createArrayBuilder();

    for (int i = 0; i < results.size(); i++) {

      // JsonObject.getJsonObject returns null when outputs is missing, which the null check below
      // covers.
      JsonObject outputs = results.getJsonObject(i).getJsonObject("outputs");

      JsonArray alternateArray = null;

      if (outputs != null && !outputs.isEmpty()) {

        alternateArray = outputs.getJsonArray("ALT_REF");

      }

      if (alternateArray != null) {

        for (int j = 0; j < alternateArray.size(); j++) {

          alternateReferenceObjects.add(alternateArray.get(j));

        }
      }

    }

    referenceObject.add("AlternateReferenceObjects", alternateReferenceObjects.build());
    return referenceObject.build();
  }

  /**
   * Folds records into result keyed by primary physical id, merging into an existing entry when
   * the key is already there; result may be null, in which case every primary starts from an empty
   * object.
   */
  public static JsonObject buildResultArray(JsonObject result, JsonArray finalData, StringList qualificationStates) {
    for (int ii = 0; ii < finalData.size(); ii++) {
      JsonObject data = finalData.getJsonObject(ii);
      String primaryPid = AlternateFrameworkUtil.getJsonStringValueForKey(data, "PrimaryItemPhysicalId");
      String alternateInstanceContextId = null;
      String alternateReferenceidObjectContext = null;

      JsonObject alternate = Json.createObjectBuilder().build();
      String qualificationState = AlternateFrameworkUtil.getJsonStringValue(data, "AlternateQualificationStatus");

      // Records whose Applicability is false are dropped entirely, so a primary with no applicable
      // alternate gets no key at all.
      if (AlternateFrameworkUtil.getJsonBooleanValue(data, "Applicability")) {
        // An empty qualificationStates list means no filter; otherwise only records whose
        // reference state is listed are kept.
        if (qualificationStates.isEmpty() || qualificationStates.contains(qualificationState)) {
          JsonArrayBuilder instanceIds = null;

          JsonArrayBuilder referenceIds = null;

          // For a primary already present, its earlier instanceIds and referenceIds are copied
          // into new builders so that this record's id is added to them.
          if (result != null && result.containsKey(primaryPid)) {
            alternate = result.getJsonObject(primaryPid);
            // updating the already existing JsonArray
            instanceIds = AlternateFrameworkUtil.updateJsonArrayContents(alternate.getJsonArray("instanceIds"), Json.createArrayBuilder());
            referenceIds = AlternateFrameworkUtil.updateJsonArrayContents(alternate.getJsonArray("referenceIds"), Json.createArrayBuilder());
          } else {
            instanceIds = Json.createArrayBuilder();
            referenceIds = Json.createArrayBuilder();
          }

          String parentcontxtPid = AlternateFrameworkUtil.getJsonStringValueForKey(data, "ParentContextPhysicalid");
          String instanceContxt = AlternateFrameworkUtil.getJsonStringValueForKey(data, "InstanceContextPhysicalid");
          String _operation = AlternateFrameworkUtil.getJsonStringValueForKey(data, "Operation");

          // update the json Array
          JsonObject updatedAlternateObject = null;
          // Example: records for primary P with InstanceSubstitute on context I1 and then
          // ReferenceSubstitute on parent R1 leave P with both flags set to True, instanceIds
          // holding I1 and referenceIds holding R1.
          if ("InstanceSubstitute".equals(_operation)) {

            alternateInstanceContextId = instanceContxt;

            updatedAlternateObject = AlternateFrameworkUtil.updateJsonObject(alternate, "InstanceSubstitute", "True");
            instanceIds.add(alternateInstanceContextId);


          } else if ("ReferenceSubstitute".equals(_operation)) {
            alternateReferenceidObjectContext = parentcontxtPid;

            updatedAlternateObject = AlternateFrameworkUtil.updateJsonObject(alternate, "ReferenceSubstitute", "True");

            referenceIds.add(alternateReferenceidObjectContext);
          } else {

            // For a plain alternate, the operation value itself, Alternate, becomes the flag key
            // and no id is collected.
            updatedAlternateObject = AlternateFrameworkUtil.updateJsonObject(alternate, _operation, "True");

          }

          // Gathers the distinct reference states seen for this primary into one array.
          updatedAlternateObject = updatateQualifcationStates(updatedAlternateObject, qualificationState);

          JsonArray referenceObjectIds = referenceIds.build();
          JsonArray instanceSubstitutes = instanceIds.build();


          // The id arrays are written only when non-empty, so a primary with only plain alternates
          // carries no instanceIds or referenceIds keys.
          if (referenceObjectIds != null && !referenceObjectIds.isEmpty()) {
            updatedAlternateObject = AlternateFrameworkUtil.updateJsonObject(updatedAlternateObject, "referenceIds", referenceObjectIds);
          }

          if (instanceSubstitutes != null && !instanceSubstitutes.isEmpty()) {
            updatedAlternateObject = AlternateFrameworkUtil.updateJsonObject(updatedAlternateObject, "instanceIds", instanceSubstitutes);
          }

          // update result
          result = AlternateFrameworkUtil.updateJsonObject(result, primaryPid, updatedAlternateObject);


        }
      }
    }
    return result;
  }

  /**
   * Adds qualificationState to the primary's AlternateQualificationStatus array only if it is not
   * already listed; when the key is absent, a new one-element array is created.
   */
  private static JsonObject updatateQualifcationStates(JsonObject updatedAlternateObject, String qualificationState) {

    JsonArray temp = Json.createArrayBuilder().build();
    if (updatedAlternateObject.containsKey("AlternateQualificationStatus")) {
      JsonArray _qualificationState = updatedAlternateObject.getJsonArray("AlternateQualificationStatus");
      if (!AlternateFrameworkUtil.getValuesInStringList(_qualificationState).contains(qualificationState)) {
        updatedAlternateObject = AlternateFrameworkUtil.updateJsonObject(updatedAlternateObject, "AlternateQualificationStatus",
            AlternateFrameworkUtil.updateJsonArrayContents(_qualificationState, Json.createArrayBuilder().add(qualificationState)).build());
      }
    } else {
      updatedAlternateObject = AlternateFrameworkUtil.updateJsonObject(updatedAlternateObject, "AlternateQualificationStatus",
          AlternateFrameworkUtil.updateJsonArrayContents(temp, Json.createArrayBuilder().add(qualificationState)).build());
    }
    return updatedAlternateObject;
  }

  /**
   * This Method parse the Json contains all Attribute for all possible operation.
   * 
   * @param context
   *          matrix.db.Context
   * @param map
   *          response of the expand call
   * @return JsonObject with the attributes keyed by did, the icon information and the paths
   * @throws Exception
   */
  private JsonObject parseExpandedJson(Context context, JsonObject map) throws Exception {
    // The expand response must hold a results array; each entry may carry attributes, a path, icon
    // data, or several of these.
    JsonArray results = (JsonArray) map.get("results");
    JsonObjectBuilder attribute_Data = Json.createObjectBuilder();
    JsonArrayBuilder path_Data = Json.createArrayBuilder();
    JsonObjectBuilder icon_Data = Json.createObjectBuilder();

    for (int i = 0; i < results.size(); i++) {

      JsonObject jsonObject = results.getJsonObject(i);
      if (jsonObject.containsKey("attributes")) {
        JsonArray attributes = jsonObject.getJsonArray("attributes");
        JsonObjectBuilder attribute1 = Json.createObjectBuilder();
        for (int j = 0; j < attributes.size(); j++) {
          // Each attribute's name and value pair becomes a plain string field, and the record is
          // then stored under the value of its own did attribute.
          JsonObject attribute = (JsonObject) attributes.get(j);
          attribute1.add(AlternateFrameworkUtil.getJsonStringValue(attribute, "name"),
              AlternateFrameworkUtil.getJsonStringValue(attribute, "value"));

        }
        JsonObject _attribute = attribute1.build();
        // Records with the same did replace one another, so the last one in results wins.
        attribute_Data.add(AlternateFrameworkUtil.getJsonStringValue(_attribute, "did"), _attribute);

      }
      if (jsonObject.containsKey("path")) {
        path_Data.add(jsonObject.getJsonArray("path"));

      }

      if (jsonObject.containsKey("icon__default_thumbnail_2d")) {

        // icon_Data is reused across results, and adding under the same key replaces the earlier
        // array, so only the latest icon array is passed on and stored.
        icon_Data.add("icon__default_thumbnail_2d", jsonObject.getJsonArray("icon__default_thumbnail_2d"));

        attribute_Data.add("icon__default_thumbnail_2d", updateIconInformation(icon_Data.build()));

      }
    }

    // The path list shares the object with did-keyed records and is read back by
    // getAlternateObjects under the key path.
    attribute_Data.add("path", path_Data);
    return attribute_Data.build();
  }

  /**
   * This Method updates the icon information to corresponding DID
   * 
   * @param i_iconData
   *          JsonObject that contains icon information
   * @return JsonObject that contains icon information for corresponding DID.
   */
  private final JsonObject updateIconInformation(JsonObject i_iconData) {

    JsonObjectBuilder builder_updateIcon = Json.createObjectBuilder();
    JsonArray icon_2D_Array = i_iconData.getJsonArray("icon__default_thumbnail_2d");

    for (int i = 0; i < icon_2D_Array.size(); i++) {
      JsonObject json_2D_Object = icon_2D_Array.getJsonObject(i);

      // fetch the DID array
      JsonArray didArray = json_2D_Object.getJsonArray("did");

      for (int j = 0; j < didArray.size(); j++) {
        String did = AlternateFrameworkUtil.getJsonStringValue(didArray, j);

        // A fresh builder is used for each did; if a did appears in two icon entries, the later
        // one overwrites the earlier in builder_updateIcon.
        JsonObjectBuilder icon_DID_Data = Json.createObjectBuilder();
        icon_DID_Data.add("icon", AlternateFrameworkUtil.getJsonStringValue(json_2D_Object, "icon"));
        icon_DID_Data.add("thumbnail_2d", AlternateFrameworkUtil.getJsonStringValue(json_2D_Object, "thumbnail_2d"));

        // Create a Final JsonObject
        builder_updateIcon.add(did, icon_DID_Data.build());
      }
    }

    return builder_updateIcon.build();
  }



}
