/*
 * Exposes JSON-over-POST endpoints that read, add, modify, remove, obsolete, approve and carry
 * over alternate items, each delegating the real work to the alternate item service, the data
 * storage and context-path services or the framework utility. Every endpoint runs the same
 * lifecycle: obtain an authenticated database context with an open transaction, parse the body as
 * one JSON object, call the delegate, and build a JSON object whose status field is "success". It
 * commits if a transaction is still open and returns 200. On any exception it aborts the
 * transaction and returns 500 with a status "error" JSON. The finally block shuts the context down
 * on every path. The private helpers at the bottom supply the context (write or read transaction)
 * and the two JSON envelopes shared by all endpoints.
 */
package com.lanvebex.alternatemanagement.rest.v1.services;

import com.lanvebex.alternatemanagement.content.datastorage.AlternateContextPathsService;
import com.lanvebex.alternatemanagement.content.datastorage.AlternateContextService;
import com.lanvebex.alternatemanagement.content.datastorage.DataStorageService;
import com.lanvebex.alternatemanagement.content.exceptions.AlternateFrameworkException;
import com.lanvebex.alternatemanagement.content.extensions.AlternateExtensionServiceProvider;
import com.lanvebex.alternatemanagement.content.impl.AlternateItemService;
import com.lanvebex.alternatemanagement.content.util.AlternateFrameworkUtil;
import com.lanvebex.alternatemanagement.serviceprovider.AlternateServiceProvider;
import com.lanvebex.alternatemanagement.services.IAlternateConfigurationExtension;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import matrix.util.MatrixException;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/")
public final class AlternateItemWebServices extends RestService {

	public static final XLogger _log = XLoggerFactory.getXLogger(AlternateItemService.class);


	@SuppressWarnings("unused")
	private static final String EXPRESSION_ALTERNATE_MANAGEMENT_ACTIVATION = "AlternateManagementActivation";
	
	@Path("/getAlternateItems")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public final Response getAlternateItems(@Context HttpServletRequest httpServletRequest,InputStream inputStream) throws Exception{ 
		matrix.db.Context	context=null;
		try{
			// Assigned inside the try, so if obtaining the context throws, context stays null here
			// and the null guards in the catch and finally blocks skip abort and shutdown.
			context = establishContext(httpServletRequest);
			
			JsonObject jsonpayload = Json.createReader(inputStream).readObject();

			// An empty Hashtable is passed as the options map, so the service receives no extra
			// options from this endpoint.
			JsonArray responseJsonArray=AlternateServiceProvider.getAlternateItemService(context).getItems(context, jsonpayload, new Hashtable<String, Object>());

			
			JsonObjectBuilder returnBuilder = createWSSuccessJson();
			returnBuilder.add("AlternateItemInfo", responseJsonArray);
			
			// Commit runs only while a transaction is still open; both catch branches use the same
			// guard before abort.
			if(context!=null && context.isTransactionActive()){
				context.commit();
			}
			return Response.status(Response.Status.OK).entity(returnBuilder.build().toString()).build();
		} catch (AlternateFrameworkException e) {
			if(context!=null && context.isTransactionActive()){
				context.abort();
			}		
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(e)).build();
		} catch (Exception e) {
			e.printStackTrace();
			if(context!=null && context.isTransactionActive()){
				context.abort();
			}
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(e)).build();
		} finally{
			if(context!=null){ 
				context.shutdown();
			}
		}
	}
	
	@Path("/getUserSelectedPrimaryItemConfigurations")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public final Response getUserSelectedPrimaryItemConfigurations(@Context HttpServletRequest httpServletRequest,
			InputStream inputStream) throws Exception {
		matrix.db.Context context = null;
		try {
			// Opens a read transaction, because the request body is never read here and the
			// response depends only on the configuration extension service.
			context = establishReadContext(httpServletRequest);
			IAlternateConfigurationExtension alternateConfigurationExtensionService = AlternateExtensionServiceProvider
					.getAlternateConfigurationExtensionService(context);
			JsonObjectBuilder returnBuilder = createWSSuccessJson();
			// Held at false, so IncludeAlternatesInSubsequentRevisions is reported as false on
			// every call regardless of configuration.
			boolean availableForSubsequentRevisions = false;
			returnBuilder.add("IncludeAlternatesInSubsequentRevisions", availableForSubsequentRevisions);
			
			// Both flags come straight from the configuration extension service looked up for this
			// context.
			returnBuilder.add("ForbidParentRevision", alternateConfigurationExtensionService.forbidParentRevisionForAltWithUsage(context));
			returnBuilder.add("EnforceChangeRequired", alternateConfigurationExtensionService.workUnderChangeRequired(context));
			
			if (context != null && context.isTransactionActive()) {
				context.commit();
			}
			return Response.status(Response.Status.OK).entity(returnBuilder.build().toString()).build();
		} catch (AlternateFrameworkException e) {
			if (context != null && context.isTransactionActive()) {
				context.abort();
			}
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(e)).build();
		} catch (Exception e) {
			e.printStackTrace();
			if (context != null && context.isTransactionActive()) {
				context.abort();
			}
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(e)).build();
		} finally {
			if (context != null) {
				context.shutdown();
			}
		}
	}
	
	@Path("/getUserSelectedPrimaryItemInfo")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public final Response getUserSelectedPrimaryItemInfo(@Context HttpServletRequest httpServletRequest,InputStream inputStream) throws Exception{ 
		matrix.db.Context	context=null;
		try{
			context = establishContext(httpServletRequest);
			
			JsonObject jsonpayload = Json.createReader(inputStream).readObject();

			// Called statically on AlternateItemService, unlike getAlternateItems, which goes
			// through the service provider instance.
			JsonObject responseJson=AlternateItemService.getUserSelectedPrimaryItemInfo(context, jsonpayload);

			
			JsonObjectBuilder returnBuilder = createWSSuccessJson();
			returnBuilder.add("AlternateItemInfo", responseJson);
			
			if(context!=null && context.isTransactionActive()){
				context.commit();
			}
			return Response.status(Response.Status.OK).entity(returnBuilder.build().toString()).build();
		} catch (AlternateFrameworkException e) {
			if(context!=null && context.isTransactionActive()){
				context.abort();
			}		
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(e)).build();
		} catch (Exception e) {
			e.printStackTrace();
			if(context!=null && context.isTransactionActive()){
				context.abort();
			}
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(e)).build();
		} finally{
			if(context!=null){ 
				context.shutdown();
			}
		}
	}
	
	@Path("/getContextItemsInfo")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public final Response getContextItemsInfo(@Context HttpServletRequest httpServletRequest,InputStream inputStream) throws Exception{ 
		matrix.db.Context	context=null;
		try{
			context = establishContext(httpServletRequest);
			
			JsonObject jsonpayload = Json.createReader(inputStream).readObject();

			// Context-item details are built by the framework utility from the raw payload and
			// wrapped under the same AlternateItemInfo key as the other lookups.
			JsonObject responseJson=AlternateFrameworkUtil.getContextItemsInfo(context, jsonpayload);

			
			JsonObjectBuilder returnBuilder = createWSSuccessJson();
			returnBuilder.add("AlternateItemInfo", responseJson);
			
			if(context!=null && context.isTransactionActive()){
				context.commit();
			}
			return Response.status(Response.Status.OK).entity(returnBuilder.build().toString()).build();
		} catch (AlternateFrameworkException e) {
			if(context!=null && context.isTransactionActive()){
				context.abort();
			}		
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(e)).build();
		} catch (Exception e) {
			e.printStackTrace();
			if(context!=null && context.isTransactionActive()){
				context.abort();
			}
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(e)).build();
		} finally{
			if(context!=null){ 
				context.shutdown();
			}
		}
	}
	
	
	@Path("/getAlternateItemsInfo")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public final Response getAlternateItemsInfoFromICObject(@Context HttpServletRequest httpServletRequest,InputStream inputStream) throws Exception{ 
		matrix.db.Context	context=null;
		try{
			// Read transaction, since this lookup only queries stored alternate data.
			context = establishReadContext(httpServletRequest);
			
			JsonObject jsonpayload = Json.createReader(inputStream).readObject();

			// jakarta.json returns null when the AlternateReferencePhysicalId key is absent and
			// throws ClassCastException when its value is not an array; the latter ends in the
			// generic 500 branch.
			JsonArray altRefIds=jsonpayload.getJsonArray("AlternateReferencePhysicalId");
			
			// The ids are converted by AlternateFrameworkUtil.getValues before the data storage
			// service builds one JSON entry per alternate reference.
			JsonArray responseJsonArray=DataStorageService.getAlternateItemInfo(context, AlternateFrameworkUtil.getValues(altRefIds));
			
			JsonObjectBuilder returnBuilder = createWSSuccessJson();
			returnBuilder.add("AlternateItemInfo", responseJsonArray);
			
			if(context!=null && context.isTransactionActive()){
				context.commit();
			}
			return Response.status(Response.Status.OK).entity(returnBuilder.build().toString()).build();
		} catch (AlternateFrameworkException e) {
			if(context!=null && context.isTransactionActive()){
				context.abort();
			}		
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(e)).build();
		} catch (Exception e) {
			e.printStackTrace();
			if(context!=null && context.isTransactionActive()){
				context.abort();
			}
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(e)).build();
		} finally{
			if(context!=null){ 
				context.shutdown();
			}
		}
	}
	
	
	@Path("/getAlternateInfo")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public final Response getAlternateInfo(@Context HttpServletRequest httpServletRequest,InputStream inputStream) throws Exception{ 
		matrix.db.Context	context=null;
		try{
			context = establishContext(httpServletRequest);
			
			JsonObject jsonpayload = Json.createReader(inputStream).readObject();

			// Delegates to the static getAlternateInfo and places the returned object under
			// AlternateItemInfo.
			JsonObject responseJson=AlternateItemService.getAlternateInfo(context, jsonpayload);

			
			JsonObjectBuilder returnBuilder = createWSSuccessJson();
			returnBuilder.add("AlternateItemInfo", responseJson);
			
			if(context!=null && context.isTransactionActive()){
				context.commit();
			}
			return Response.status(Response.Status.OK).entity(returnBuilder.build().toString()).build();
		} catch (AlternateFrameworkException e) {
			if(context!=null && context.isTransactionActive()){
				context.abort();
			}		
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(e)).build();
		} catch (Exception e) {
			e.printStackTrace();
			if(context!=null && context.isTransactionActive()){
				context.abort();
			}
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(e)).build();
		} finally{
			if(context!=null){ 
				context.shutdown();
			}
		}
	}
	
	@Path("/addAlternateItems")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public final Response addAlternateItems(@Context HttpServletRequest httpServletRequest,InputStream inputStream) throws Exception{ 
		matrix.db.Context	context=null;
		// The context is obtained before the try here, so a failure while authenticating or
		// starting the transaction propagates out of the method as an exception rather than
		// becoming a JSON error response.
		context = establishContext(httpServletRequest);
		try{
			JsonObject jsonpayload = Json.createReader(inputStream).readObject();

			// The added items returned by the service are echoed back under AlternateItemInfo.
			JsonArray responseJsonArray=AlternateServiceProvider.getAlternateItemService(context).add(context, jsonpayload, new Hashtable<String, Object>());

			
			JsonObjectBuilder returnBuilder = createWSSuccessJson();
			returnBuilder.add("AlternateItemInfo", responseJsonArray);
			
			if(context!=null && context.isTransactionActive()){
				context.commit();
			}
			return Response.status(Response.Status.OK).entity(returnBuilder.build().toString()).build();
		} catch (AlternateFrameworkException e) {
			// No null check is needed here, because context was assigned before the try and a null
			// would already have failed there.
			if(context.isTransactionActive()){
				context.abort();
			}		
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(e)).build();
		} catch (Exception e) {
			e.printStackTrace();
			if(context.isTransactionActive()){
				context.abort();
			}
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(e)).build();
		} finally{
			if(context!=null){ 
				context.shutdown();
			}
		}
		
	}
	
	@Path("/modifyProposedFor")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public final Response modifyProposedFor(@Context HttpServletRequest httpServletRequest,InputStream inputStream) throws Exception{ 
		matrix.db.Context	context=null;
		context = establishContext(httpServletRequest);
		try{
			JsonObject jsonpayload = Json.createReader(inputStream).readObject();

			 // The service result is not used; the response carries only the success status.
			 AlternateServiceProvider.getAlternateItemService(context).modifyProposedFor(context, jsonpayload, new Hashtable<String, Object>());

			
			JsonObjectBuilder returnBuilder = createWSSuccessJson();
			
			if(context!=null && context.isTransactionActive()){
				context.commit();
			}
			return Response.status(Response.Status.OK).entity(returnBuilder.build().toString()).build();
		} catch (AlternateFrameworkException e) {
			if(context.isTransactionActive()){
				context.abort();
			}		
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(e)).build();
		} catch (Exception e) {
			e.printStackTrace();
			if(context.isTransactionActive()){
				context.abort();
			}
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(e)).build();
		} finally{
			if(context!=null){ 
				context.shutdown();
			}
		}
		
	}
	
	
	@Path("/removeAlternateItems")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public final Response removeAlternateItems(@Context HttpServletRequest httpServletRequest,InputStream inputStream) throws Exception{ 
		matrix.db.Context	context=null;
		context = establishContext(httpServletRequest);
		try{
			JsonObject jsonpayload = Json.createReader(inputStream).readObject();

			// Removal is done by the item service from the payload; as with modify, nothing but
			// the status comes back to the caller.
			AlternateServiceProvider.getAlternateItemService(context).remove(context, jsonpayload, new Hashtable<String, Object>());

			
			JsonObjectBuilder returnBuilder = createWSSuccessJson();
			
			if(context!=null && context.isTransactionActive()){
				context.commit();
			}
			return Response.status(Response.Status.OK).entity(returnBuilder.build().toString()).build();
		} catch (AlternateFrameworkException e) {
			if(context.isTransactionActive()){
				context.abort();
			}		
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(e)).build();
		} catch (Exception e) {
			e.printStackTrace();
			if(context.isTransactionActive()){
				context.abort();
			}
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(e)).build();
		} finally{
			if(context!=null){ 
				context.shutdown();
			}
		}
		
	}
	
	@Path("/obsoleteAlternateItems")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public final Response obsoleteAlternateItems(@Context HttpServletRequest httpServletRequest,InputStream inputStream) throws Exception{ 
		matrix.db.Context	context=null;
		context = establishContext(httpServletRequest);
		try{
			JsonObject jsonpayload = Json.createReader(inputStream).readObject();

			// Same lifecycle as remove: obsolete through the item service, commit, and return the
			// plain success status.
			AlternateServiceProvider.getAlternateItemService(context).obsolete(context, jsonpayload, new Hashtable<String, Object>());

			
			JsonObjectBuilder returnBuilder = createWSSuccessJson();
			
			if(context!=null && context.isTransactionActive()){
				context.commit();
			}
			return Response.status(Response.Status.OK).entity(returnBuilder.build().toString()).build();
		} catch (AlternateFrameworkException e) {
			if(context.isTransactionActive()){
				context.abort();
			}		
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(e)).build();
		} catch (Exception e) {
			e.printStackTrace();
			if(context.isTransactionActive()){
				context.abort();
			}
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(e)).build();
		} finally{
			if(context!=null){ 
				context.shutdown();
			}
		}
		
	}
	
	@Path("/approveAlternateItems")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	public final Response approveAlternateItems(@Context HttpServletRequest httpServletRequest,InputStream inputStream) throws Exception{ 
		matrix.db.Context	context=null;
		context = establishContext(httpServletRequest);
		try{
			JsonObject jsonpayload = Json.createReader(inputStream).readObject();

			// Approval follows the same pattern, with the commit below making the service's
			// changes permanent.
			AlternateServiceProvider.getAlternateItemService(context).approve(context, jsonpayload, new Hashtable<String, Object>());

			
			JsonObjectBuilder returnBuilder = createWSSuccessJson();
			
			if(context!=null && context.isTransactionActive()){
				context.commit();
			}
			return Response.status(Response.Status.OK).entity(returnBuilder.build().toString()).build();
		} catch (AlternateFrameworkException e) {
			if(context.isTransactionActive()){
				context.abort();
			}		
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(e)).build();
		} catch (Exception e) {
			e.printStackTrace();
			if(context.isTransactionActive()){
				context.abort();
			}
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(e)).build();
		} finally{
			if(context!=null){ 
				context.shutdown();
			}
		}
		
	}
	

	@Path("/carryOverAlternates")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public final Response carryOverAlternates(@Context HttpServletRequest httpServletRequest,InputStream inputStream) throws Exception{ 
		matrix.db.Context	context=null;
		context = establishContext(httpServletRequest);
		try{
			JsonObject jsonpayload = Json.createReader(inputStream).readObject();
			// Source and destination products are identified by their physical ids taken from
			// these two payload keys.
			String strFromObjectId = AlternateFrameworkUtil.getJsonStringValue(jsonpayload, "sourceProductPhysicalId");
			String strToObjectId = AlternateFrameworkUtil.getJsonStringValue(jsonpayload, "destProductPhysicalId");
			
			 // Only the number of map entries found for the source product is used here to size
			 // the carry-over.
			 int count = AlternateContextPathsService.getICObjectsPointingToPathsParent(context, strFromObjectId).size();
			 
			 int backgroundJob = 0;
			 // large carry-overs are handed to a background job
			 if(count > 50){
				
				 // Worked threshold: with 51 entries (51 > 50) the utility queues the carry-over
				 // and backgroundJob becomes 1; with exactly 50 the else branch runs it inline
				 // within this request's write transaction.
				 AlternateFrameworkUtil.performCarryOverOperationInBackground(context, strFromObjectId, strToObjectId);
				 backgroundJob = 1;
			 }else{
				 AlternateServiceProvider.getAlternateItemService(context).carryOverAlternates(context, strFromObjectId, strToObjectId); 
			 }
			JsonObjectBuilder returnBuilder = createWSSuccessJson();
			// The int flag is reported as the strings "Yes" or "No", not as a JSON boolean.
			returnBuilder.add("isBackgroundJobCreated", backgroundJob==1?"Yes":"No");
			
			if(context!=null && context.isTransactionActive()){
				context.commit();
			}
			return Response.status(Response.Status.OK).entity(returnBuilder.build().toString()).build();
		} catch (AlternateFrameworkException e) {
			if(context.isTransactionActive()){
				context.abort();
			}		
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(e)).build();
		} catch (Exception e) {
			e.printStackTrace();
			if(context.isTransactionActive()){
				context.abort();
			}
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(e)).build();
		} finally{
			if(context!=null){ 
				context.shutdown();
			}
		}
		
	}
	
	@Path("/getParentPointedAlternateReferencePhyIds")
	@POST
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public final Response getParentPointedAlternateReferencePhyIds(@Context HttpServletRequest httpServletRequest,InputStream inputStream) throws Exception{ 
		matrix.db.Context	context=null;
		context = establishContext(httpServletRequest);
		try{
			JsonObject jsonpayload = Json.createReader(inputStream).readObject();
			// The parent is given by parentProductPhysicalId; its map of context services is
			// looked up the same way carryOverAlternates sizes its work.
			String parentItemPhyID = AlternateFrameworkUtil.getJsonStringValue(jsonpayload, "parentProductPhysicalId");
			Map<String, AlternateContextService> refIdToPathMap = AlternateContextPathsService.getICObjectsPointingToPathsParent(context, parentItemPhyID);
			Iterator<String> elements = refIdToPathMap.keySet().iterator();
			JsonArrayBuilder referenceBuilder = Json.createArrayBuilder();
			// Only the map keys are returned; their order in the array is whatever order the map's
			// key set yields.
			while (elements.hasNext()) {
				referenceBuilder.add(elements.next());
			}
			
			JsonArray referenceIdSet = referenceBuilder.build();
			// Worked cases: with three reference ids the flag is true without any further query;
			// with an empty array the utility is asked whether a carry-over for this parent is
			// still being performed.
			boolean isCarryOverStillPerforming = referenceIdSet.size() > 0? true: AlternateFrameworkUtil.isCarryOverOperationIsPerformed(context, parentItemPhyID);
			JsonObjectBuilder returnBuilder = createWSSuccessJson();
			returnBuilder.add("referenceIds", referenceIdSet);
			returnBuilder.add("AlternateCarryOverRunninginBackground", isCarryOverStillPerforming);
			
			if(context!=null && context.isTransactionActive()){
				context.commit();
			}
			return Response.status(Response.Status.OK).entity(returnBuilder.build().toString()).build();
		} catch (AlternateFrameworkException e) {
			if(context.isTransactionActive()){
				context.abort();
			}		
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(e)).build();
		} catch (Exception e) {
			e.printStackTrace();
			if(context.isTransactionActive()){
				context.abort();
			}
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(e)).build();
		} finally{
			if(context!=null){ 
				context.shutdown();
			}
		}
		
	}
	
	// ======================================================================================
	// PRIVATE HELPERS
	// ======================================================================================
	
	private matrix.db.Context establishContext(HttpServletRequest httpServletRequest) throws WebApplicationException, MatrixException, Exception {
		// Write variant, used by every endpoint that may change data.
		return establishContext(httpServletRequest, true);
	}

	private matrix.db.Context establishReadContext(HttpServletRequest httpServletRequest) throws WebApplicationException, MatrixException, Exception {
		// Read variant, used by the configuration and alternate-info lookups.
		return establishContext(httpServletRequest, false);
	}

	private matrix.db.Context establishContext(HttpServletRequest httpServletRequest, boolean isWrite) throws WebApplicationException, MatrixException, Exception {
		// A transaction is started only if the context has none open; an already active one is
		// reused in whatever mode it was started.
		matrix.db.Context context = getAuthenticatedContext(httpServletRequest, false);
		if(!context.isTransactionActive()){
			try {
				// isWrite selects the transaction mode; the read helper passes false.
				context.start(isWrite);
			} catch (Exception e) {
				// The caller never receives this context when start fails, so its finally block
				// would see null; shutting it down here keeps it from staying open.
				context.shutdown();
				throw e;
			}
		}
		return context;
	}
	
	private String createWSErrorJson(Exception e) throws Exception {
		// A null or empty exception message is replaced by "Error occured", so the message field
		// is never empty.
		String message = AlternateFrameworkUtil.isNullOrEmpty(e.getMessage()) ? "Error occured" : e.getMessage();
		if(AlternateFrameworkUtil.isNotNullAndNotEmpty(message)){
			// String.replace removes every occurrence of this fixed prefix without trimming, so
			// "System Error: #5000001: Item locked" becomes " Item locked" with its leading space.
			message = message.replace("System Error: #5000001:", "");
		}
		JsonObjectBuilder builder = Json.createObjectBuilder();
		builder.add("status", "error");
		builder.add("message", message);
		// Returned as a serialized string, so it can be passed directly as the response entity.
		return builder.build().toString();
	}
	
	/**
	 * The builder is returned unbuilt so each endpoint can add its own fields before calling
	 * build.
	 */
	private JsonObjectBuilder createWSSuccessJson() throws Exception {
		JsonObjectBuilder builder = Json.createObjectBuilder();
		builder.add("status", "success");
		return builder;
	}

}
