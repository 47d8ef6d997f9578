/*
 * Sends JSON queries about a set of physical ids to servlet endpoints under the 3DSpace root URL
 * and parses the JSON reply. getAlternateRefInfo posts the body from getNavigationQuery to
 * /cvservlet/navigate, and expand posts the body from getExpandQuery to /cvservlet/expand. Both
 * add the active security context as a URL parameter. postHttpRequest sets the JSON, security and
 * cookie headers, writes the body through dataOutputStream and reads the whole reply with
 * getInputStreamString. Callers supply a paramMap holding root3DSpaceUrl and, optionally, COOKIE
 * and securitytoken.
 */
package com.lanvebex.alternatemanagement.content.kernel;

import com.lanvebex.alternatemanagement.content.util.AlternateFrameworkUtil;
import com.lanvebex.content.utilities.ContentCommonUtilities;
import com.lanvebex.content.utilities.RetrieveServerInformation;
import com.matrixone.apps.domain.util.PersonUtil;
import com.matrixone.apps.domain.util.XSSUtil;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import matrix.db.Context;

/**
 * KernelIndexService proxy class between index server.
 */
public final class KernelIndexService {
	
	
	/*
	 * Communicate with index service to retrieve alternate reference data
	 * 
	 */
	public static final JsonObject getAlternateRefInfo(final Context context, final JsonArray physicalIds,
			final Map<String, Object> paramMap) throws Exception {
		// paramMap supplies the root URL, the cookie and the security token, so a null map is
		// rejected before any of them is read. Missing entries are not checked: a missing root URL
		// becomes the text "null" in the path.
		if (null == paramMap) {
			throw new NullPointerException("paramMap shouldn't be null");
		}
		String importServletPath = (String)paramMap.get("root3DSpaceUrl") + "/cvservlet/navigate";
		String strRequestURL = RetrieveServerInformation.retrieve3DSpaceWebAppFolderName(importServletPath);
		strRequestURL = RetrieveServerInformation.addlocalhostTenantInURL(context, strRequestURL);
		// Picks the separator for the SecurityContext parameter. If the URL built so far already
		// has a query, for example "…/navigate?tenant=x", the parameter is joined with "&";
		// otherwise a query is started with "?".
		String strRequestURLPart = strRequestURL.contains("?") ? "&" : "?";
		String strInputObject = getNavigationQuery(context, physicalIds).toString();
		// The security context is URL-encoded for the query string. postHttpRequest also sends it
		// unencoded as a header.
		String requestURL = strRequestURL + strRequestURLPart + "SecurityContext=" + XSSUtil.encodeForURL(PersonUtil.getActiveSecurityContext(context));
		//Post request to 3DIndexing service
		String strJSONResult = postHttpRequest(context, requestURL, strInputObject, (String)paramMap.get("COOKIE"), (String)paramMap.get("securitytoken"));
		
		// The whole reply text is parsed as one JSON object. A reply that is not a JSON object
		// goes to the utility's own error handling.
		return ContentCommonUtilities.readJsonObjectFromString(context, strJSONResult);
	}
	
	/*
	 * Communicate with index service use expand api to retrieve data
	 * 
	 */
	public static final JsonObject expand(final Context context, final JsonArray physicalIds, final Map<String, Object> paramMap) throws Exception {
		// Same checks and URL assembly as getAlternateRefInfo. Only the endpoint and the query
		// body differ.
		if (null == paramMap) {
			throw new NullPointerException("paramMap shouldn't be null");
		}

		String importServletPath = (String)paramMap.get("root3DSpaceUrl") + "/cvservlet/expand";
		String strRequestURL = RetrieveServerInformation.retrieve3DSpaceWebAppFolderName(importServletPath);
		strRequestURL = RetrieveServerInformation.addlocalhostTenantInURL(context, strRequestURL);
		String strRequestURLPart = strRequestURL.contains("?") ? "&" : "?";
		String strInputObject = getExpandQuery(context, physicalIds).toString();
		String requestURL = strRequestURL + strRequestURLPart + "SecurityContext=" + XSSUtil.encodeForURL(PersonUtil.getActiveSecurityContext(context));
		//Post request to 3DIndexing service for getting children
		String strJSONResult = postHttpRequest(context, requestURL, strInputObject, (String)paramMap.get("COOKIE"), (String)paramMap.get("securitytoken"));
		
		return ContentCommonUtilities.readJsonObjectFromString(context, strJSONResult);
	}
	
	/**
	 * Joins lines with no separator. This is harmless for JSON, where line breaks are only
	 * whitespace, but it changes any other multi-line text. The stream is closed at the end.
	 */
	public static String getInputStreamString(InputStream is, String encoding) throws IOException {
        StringBuilder out = new StringBuilder();
        // try-with-resources closes the reader, and with it the stream, even when a read throws.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, encoding))) {
            String line = null;
            while ((line = reader.readLine()) != null) {
                out.append(line);
            }
        }
        return out.toString();
	}
	
	 /**
     * Post request to 3DIndexing service
     */
    public static String postHttpRequest(Context context, String requestURL, String inputObject, String sPassport, String sSecurityToken) throws Exception {
        URL url = new URL(requestURL);
        URLConnection conn = url.openConnection();
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setRequestProperty("Accept", "application/json");
        conn.setRequestProperty("SecurityContext", PersonUtil.getActiveSecurityContext(context));

        // Only connecting is bounded here, at 90000 ms (90 s). No read timeout is set, so reading
        // the reply waits as long as the connection default allows.
        conn.setConnectTimeout(90000);
        
        //To setup securitytoken if securitytoken is present in environment
        String sSessionId = context.getSession().getSessionId();
        // The securitytoken header is added only when the caller passed a non-empty token.
        if(ContentCommonUtilities.isNotNullAndNotEmpty(sSecurityToken)) {
        	conn.setRequestProperty("securitytoken", sSecurityToken);
        }

        // A caller cookie is forwarded as is when it already names JSESSIONID. Otherwise the
        // current session id is appended to it.
        if(ContentCommonUtilities.isNotNullAndNotEmpty(sPassport)) {
        	if(!sPassport.contains("JSESSIONID")) {
        		// The session id must contain ':', or substring fails. For "abc:node1" the cookie
        		// gains "JSESSIONID=abc;", after a ';' that ends the last cookie if it has none.
        		sPassport += (sPassport.trim().endsWith(";") ? "" : ";") + "JSESSIONID="+ sSessionId.substring(0,sSessionId.indexOf(":"))+ ";";
        	}
        	conn.setRequestProperty("Cookie", sPassport);
        } else {
	        // With no caller cookie, the Cookie header carries only the session id up to its first
	        // ':'. For example, "abc:node1" gives "JSESSIONID=abc;".
	        StringBuffer sbCooki = new StringBuffer();
	        sbCooki.append("JSESSIONID=");
	        sbCooki.append(sSessionId.substring(0,sSessionId.indexOf(":")));
	        sbCooki.append(";");
	        conn.setRequestProperty("Cookie", sbCooki.toString());
        }

        conn.setDoInput(true);
        conn.setUseCaches(false);
        // doOutput must be true before connect so that getOutputStream can send a request body.
        conn.setDoOutput(true);
        conn.connect();
        OutputStream out = conn.getOutputStream();
        // dataOutputStream closes the stream, which completes the body before getInputStream reads
        // the response.
        dataOutputStream(out, inputObject);
      // The reply is decoded as UTF-8, and getInputStreamString joins its lines with no separator.
      return getInputStreamString(conn.getInputStream(), "UTF-8");
    }
    
    /**
     * Closes the stream it is given, so the caller must not write to it afterwards.
     */
    public static void dataOutputStream(OutputStream out, String inputObject) throws IOException {
        DataOutputStream output = new DataOutputStream(out);
        // The JSON body is sent as UTF-8.
        output.write(inputObject.getBytes(StandardCharsets.UTF_8));
        output.flush();
        output.close();
    }
    
	/**
	 * Builds the navigate request for the given ids. It has one primitive that follows "Alternate
	 * Of" relationships, a pattern named ALT_REF that returns only "Alternate Reference" types,
	 * and a list of four attributes to read for each match. A version number, a returnMatches flag
	 * and a label for the request are also included.
	 */
	public static final JsonObject getNavigationQuery(final Context context, final JsonArray physicalIds) {
		JsonObjectBuilder job = Json.createObjectBuilder();
		job.add("input_physical_ids", physicalIds);
		
		JsonArrayBuilder jsonArrayBuilderForRelType = Json.createArrayBuilder();
		jsonArrayBuilderForRelType.add("Alternate Of");
		JsonObjectBuilder jsonBuilderForNavigate = Json.createObjectBuilder();
		jsonBuilderForNavigate.add("rel_type", jsonArrayBuilderForRelType.build());
		
		JsonObjectBuilder jsonBuilderForNavigateFromRel = Json.createObjectBuilder();
		// The primitive and the ALT_REF pattern entry both carry id 1.
		jsonBuilderForNavigateFromRel.add("id", 1);
		jsonBuilderForNavigateFromRel.add("filter", jsonBuilderForNavigate.build());
		
		JsonObjectBuilder jsonBuilderForPrimitivesOne = Json.createObjectBuilder();
		jsonBuilderForPrimitivesOne.add("navigate_from_rel", jsonBuilderForNavigateFromRel);
		
		JsonArrayBuilder jsonArrayBuilderForPrimitives = Json.createArrayBuilder();
		jsonArrayBuilderForPrimitives.add(jsonBuilderForPrimitivesOne.build());
		job.add("primitives", jsonArrayBuilderForPrimitives.build());
		
		JsonObjectBuilder jsonBuilderForPatternsID = Json.createObjectBuilder();
		jsonBuilderForPatternsID.add("id", 1);
		JsonArrayBuilder jsonArrayBuilderForPatterns = Json.createArrayBuilder();
		jsonArrayBuilderForPatterns.add(jsonBuilderForPatternsID.build());
		
		JsonObjectBuilder jsonBuilderForPatternsAltRef = Json.createObjectBuilder();
		jsonBuilderForPatternsAltRef.add("ALT_REF", jsonArrayBuilderForPatterns.build());
		job.add("patterns", jsonBuilderForPatternsAltRef.build());
		
		JsonArrayBuilder jsonArrayBuilderForTypesToFilter = Json.createArrayBuilder();
		jsonArrayBuilderForTypesToFilter.add("Alternate Reference");
		JsonObjectBuilder jsonBuilderForTypesToFilter = Json.createObjectBuilder();
		jsonBuilderForTypesToFilter.add("typesToReturn", jsonArrayBuilderForTypesToFilter.build());
		
		JsonObjectBuilder jsonBuilderForPatternsTypeFilters = Json.createObjectBuilder();
		jsonBuilderForPatternsTypeFilters.add("ALT_REF", jsonBuilderForTypesToFilter.build());
		job.add("patternTypeFilters",jsonBuilderForPatternsTypeFilters.build());
		// fileAttributes is sent as an empty array.
		job.add("fileAttributes", Json.createArrayBuilder().build());
		
		JsonArrayBuilder jsonArrayBuilderForAttributes = Json.createArrayBuilder();
		jsonArrayBuilderForAttributes.add("current");
		jsonArrayBuilderForAttributes.add("type");
		jsonArrayBuilderForAttributes.add("revision");
		jsonArrayBuilderForAttributes.add("alternate_primary_item_physical_id");
		job.add("attributes", jsonArrayBuilderForAttributes.build());
		
		JsonArrayBuilder jsonArrayBuilderForFlags = Json.createArrayBuilder();
		jsonArrayBuilderForFlags.add("returnMatches");
		job.add("flags", jsonArrayBuilderForFlags.build());
		job.add("version", 3);
		// The label joins a fixed prefix, the context user and the current time in milliseconds.
		// Two calls by the same user in the same millisecond get the same label.
		job.add("label", "XEngineer_Alternate_Substitute" + "-" + context.getUser() + "-" + Long.toString(System.currentTimeMillis()));

		return job.build();
	}
	
	/**
	 * Builds a flat expand request for one level ("1", sent as a string) from every id in
	 * multi_root_physicalid. It follows "Alternate Item" relationships, excludes
	 * XCADBaseDependency, and lists the object selects, relationship selects and computed selects
	 * (icon, 2D thumbnail) to return.
	 */
	public static final JsonObject getExpandQuery(final Context context, final JsonArray physicalIds) {
		String strSelectBO [] = new String[]{"physicalid", "ds6w:label","ds6w:description", "ds6w:identifier", "ds6w:type", "ds6wg:revision", "change_id", "current", "ds6wg:EnterpriseExtension.V_PartNumber", "alternate_primary_item_physical_id"};
        String strSelectREL [] = new String[]{"physicalid", "ds6w:label", "ds6w:type", "ds6w:globalType", "ALTERNATE_STATUS", "ContextScope", "Element_1_PhysicalId", "Element_1_LogicalId","Element_2_PhysicalId", "Element_2_LogicalId","Element_2_type","Element_3_PhysicalId", "Element_3_LogicalId","Element_3_type"};
 
        JsonArrayBuilder jsonArrayBuilderForNoTypeFilterRelGolden = Json.createArrayBuilder();
        // The object selects go through AlternateFrameworkUtil.updateJsonArrayContents into a new
        // builder before they are built. The relationship selects on the next line are used as
        // getJsonArray returns them.
        AlternateFrameworkUtil.updateJsonArrayContents(AlternateFrameworkUtil.getJsonArray(strSelectBO), jsonArrayBuilderForNoTypeFilterRelGolden);
        JsonArray selectBOArray = jsonArrayBuilderForNoTypeFilterRelGolden.build();
        JsonArray selectRelArray = AlternateFrameworkUtil.getJsonArray(strSelectREL);
        
       
        
		JsonArrayBuilder jsonArrayBuilderForTypeFilterRel = Json.createArrayBuilder();
		jsonArrayBuilderForTypeFilterRel.add("Alternate Item");
		JsonObjectBuilder jsonBuilderForPatterns = Json.createObjectBuilder();
		jsonBuilderForPatterns.add("multi_root_physicalid", physicalIds);
		jsonBuilderForPatterns.add("type_filter_rel", jsonArrayBuilderForTypeFilterRel.build());
		jsonBuilderForPatterns.add("expand_iter", "1");
		
		// no_type_filter_rel => [XCADBaseDependency]
		JsonArrayBuilder jsonArrayBuilderForNoTypeFilterRel = Json.createArrayBuilder();
		jsonArrayBuilderForNoTypeFilterRel.add("XCADBaseDependency");
		jsonBuilderForPatterns.add("no_type_filter_rel", jsonArrayBuilderForNoTypeFilterRel.build());
		
		JsonArrayBuilder jsonArrayBuilderComputeSelectGolden = Json.createArrayBuilder();
        jsonArrayBuilderComputeSelectGolden.add("icon");
        jsonArrayBuilderComputeSelectGolden.add("thumbnail_2d");
                
        jsonBuilderForPatterns.add("select_bo", selectBOArray);
        jsonBuilderForPatterns.add("compute_select_bo", jsonArrayBuilderComputeSelectGolden.build());
        jsonBuilderForPatterns.add("select_rel", selectRelArray);
        
        // The same label scheme as the navigate query.
        jsonBuilderForPatterns.add("label", "XEngineer_Alternate_Substitute" + "-" + context.getUser() + "-" + Long.toString(System.currentTimeMillis()));
		return jsonBuilderForPatterns.build();
	}
	

}
