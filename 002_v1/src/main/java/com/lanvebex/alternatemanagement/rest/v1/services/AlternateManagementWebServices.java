/*
 * Serves JSON-over-POST REST endpoints that look up, check and add alternate and substitute links
 * for engineering items. Each endpoint opens an authenticated database context, parses the request
 * body, passes selected keys to the alternate item service from AlternateServiceProvider or to
 * AlternateItemIndexedService, and wraps the result in a success object built by
 * createWSSuccessJson. The transaction is committed only after the result is fully built. When an
 * exception occurs, the transaction is aborted and a 500 response carries the error JSON from
 * createWSErrorJson. The finally block shuts down whatever context was opened.
 */
package com.lanvebex.alternatemanagement.rest.v1.services;

import com.lanvebex.alternatemanagement.content.exceptions.AlternateFrameworkException;
import com.lanvebex.alternatemanagement.content.impl.AlternateItemIndexedService;
import com.lanvebex.alternatemanagement.content.impl.AlternateItemService;
import com.lanvebex.alternatemanagement.content.util.AlternateFrameworkUtil;
import com.lanvebex.alternatemanagement.serviceprovider.AlternateServiceProvider;
import com.lanvebex.alternatemanagement.services.IAlternateItemService;
import com.lanvebex.platform.restServices.RestService;

import jakarta.json.Json;
import jakarta.json.JsonArray;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Objects;

import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

@Path("/")
public final class AlternateManagementWebServices extends RestService {


	/** Logger to log any debug/error information. */
	public static final XLogger _log = XLoggerFactory.getXLogger(AlternateItemService.class);


	/**
	 * Which service call runs depends on which keys the body contains, not on their values. If the
	 * body holds only PrimaryItemPhysicalId, getAllAlternateItems runs with IncludeOtherContext
	 * "true". If it also has InstancePhysicalId or SubstituteReferencePhysicalId, getItems runs
	 * with IncludeOtherContext "false", narrowed to that reference and those instances.
	 */
	@POST
	@Path("/getAlternateForEngineeringItem")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public final Response getAlternateForEngineeringItem(
			@Context HttpServletRequest iRequest, InputStream jsonInputData
	) throws Exception {
		// Starts as null so the catch and finally blocks can tell whether establishContext
		// returned a context before something failed.
		matrix.db.Context context = null;
		try {
			context = establishContext(iRequest);
			final JsonObjectBuilder jsonInputBuilder = Json.createObjectBuilder();
			final JsonReader reader = Json.createReader(jsonInputData);
			final JsonObject jsonInput = reader.readObject();
			// A fresh builder is filled instead of forwarding jsonInput, so only the keys chosen
			// here reach the service.
			jsonInputBuilder.add("PrimaryItemPhysicalId",
					AlternateFrameworkUtil.getJsonStringValueForKey(jsonInput, "PrimaryItemPhysicalId"));
			final boolean isAlternateOrRsInputRequired = jsonInput.containsKey("InstancePhysicalId");
			final boolean isRsJsonDefIdPresent = jsonInput.containsKey("SubstituteReferencePhysicalId");
			final Hashtable<String, Object> hInput = new Hashtable<>();
			// Passed to the service along with the built JSON.
			hInput.put("BuildGetResultForOtherServices", "true");
			JsonArray substituteRef = null;
			if (isRsJsonDefIdPresent || isAlternateOrRsInputRequired) {
				jsonInputBuilder.add("IncludeOtherContext", "false");
				jsonInputBuilder.add("SubstituteReferencePhysicalId", AlternateFrameworkUtil.getJsonStringValueForKey(jsonInput, "SubstituteReferencePhysicalId"));
				if (isAlternateOrRsInputRequired) {
					// The caller's InstancePhysicalId array is forwarded unchanged under the
					// service's key name, SubstituteInstancePhysicalId.
					jsonInputBuilder.add("SubstituteInstancePhysicalId", jsonInput.getJsonArray("InstancePhysicalId"));
				}
				substituteRef = AlternateServiceProvider.getAlternateItemService(context).getItems(context, jsonInputBuilder.build(), hInput);
			} else {
				jsonInputBuilder.add("IncludeOtherContext", "true");
				substituteRef = AlternateServiceProvider.getAlternateItemService(context).getAllAlternateItems(context, jsonInputBuilder.build(), hInput);
			}

			final JsonObjectBuilder output = createWSSuccessJson();
			output.add("AlternateItemInfo", substituteRef);
			// Commit happens only after the whole output has been assembled, so a failure while
			// building it leaves nothing committed.
			if (context.isTransactionActive()) context.commit();
			return Response.status(Response.Status.OK).entity(output.build()).build();

		} catch (AlternateFrameworkException af) {
			// The null check covers a failure inside establishContext, where no context was
			// assigned.
			if (context != null && context.isTransactionActive()) context.abort();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(af)).build();
		} catch (Exception exp) {
			// The stack trace is printed only for generic exceptions; AlternateFrameworkException
			// goes straight to the error response.
			exp.printStackTrace();
			if (context != null && context.isTransactionActive()) context.abort();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(exp)).build();
		} finally {
			if (context != null) context.shutdown();
		}
	}

	/**
	 * Performs the reverse lookup: from an AlternateItemPhysicalId to the primary items that use
	 * it.
	 */
	@POST
	@Path("/getPrimaryItemsForAlternateItem")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public final Response getPrimaryItemsForAlternateItem(
			@Context HttpServletRequest iRequest, InputStream jsonInputData
	) throws Exception {
		matrix.db.Context context = null;
		try {
			// Opens the context with start(false) through the read-mode helper, because this
			// endpoint only queries.
			context = establishContextInReadMode(iRequest);
			final JsonObjectBuilder jsonInputBuilder = Json.createObjectBuilder();
			final JsonReader reader = Json.createReader(jsonInputData);
			final JsonObject jsonInput = reader.readObject();
			jsonInputBuilder.add("AlternateItemPhysicalId",
					AlternateFrameworkUtil.getJsonStringValueForKey(jsonInput, "AlternateItemPhysicalId"));
			final Hashtable<String, Object> hInput = new Hashtable<>();
			hInput.put("BuildGetResultForOtherServices", "true");
			JsonArray primaryItems = AlternateServiceProvider.getAlternateItemService(context).getPrimaryItems(context, jsonInputBuilder.build(), hInput);

			final JsonObjectBuilder output = createWSSuccessJson();
			output.add("PrimaryItemInfo", primaryItems);
			if (context.isTransactionActive()) context.commit();
			return Response.status(Response.Status.OK).entity(output.build()).build();

		} catch (AlternateFrameworkException af) {
			if (context != null && context.isTransactionActive()) context.abort();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(af)).build();
		} catch (Exception exp) {
			exp.printStackTrace();
			if (context != null && context.isTransactionActive()) context.abort();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(exp)).build();
		} finally {
			if (context != null) context.shutdown();
		}
	}

	/**
	 * Makes one getItems call per referenceObjectsInfo entry, passing the whole entry object, and
	 * flattens the results into flags.
	 */
	@POST
	@Path("/isAlternateDefinedForEngineeringItem")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public final Response isAlternateDefinedForEngineeringItem(
			@Context HttpServletRequest iRequest, InputStream jsonInputData
	) throws Exception {
		matrix.db.Context context = null;
		try {
			context = establishContext(iRequest);
			final JsonReader reader = Json.createReader(jsonInputData);
			final JsonObject jsonInput = reader.readObject();
			final JsonArray jInputArray = jsonInput.getJsonArray("referenceObjectsInfo");
			final Hashtable<String, Object> hInput = new Hashtable<>();
			hInput.put("IncludeOtherContext", "False");
			final JsonArrayBuilder outputBuilder = Json.createArrayBuilder();
			// The service is fetched once and reused for every entry in the loop.
			final IAlternateItemService alternateService = AlternateServiceProvider.getAlternateItemService(context);
			for (int i = 0; i < jInputArray.size(); i++) {
				final JsonObject jInputObj = jInputArray.getJsonObject(i);
				final JsonArray alternatePartIds = alternateService.getItems(context, jInputObj, hInput);
				final JsonObjectBuilder jOutput = Json.createObjectBuilder();
				jOutput.add("PrimaryItemPhysicalId", AlternateFrameworkUtil.getJsonStringValueForKey(jInputObj, "PrimaryItemPhysicalId"));
			
				// JsonObjectBuilder.add replaces an existing key, so repeated operations collapse
				// into one flag. Example: results with Operation "Alternate", "Alternate" and "X"
				// (instance context C1) give {"PrimaryItemPhysicalId":…, "Alternate":"True",
				// "C1":"True"}. An entry with no results keeps only PrimaryItemPhysicalId.
				for (int j=0; j<alternatePartIds.size();j++) {
					final JsonObject alternate = alternatePartIds.getJsonObject(j);
					String operation = AlternateFrameworkUtil.getJsonStringValueForKey(alternate, "Operation");
					if ("Alternate".equals(operation)) {
						jOutput.add("Alternate", "True");
					} else if ("ReferenceSubstitute".equals(operation)) {
						jOutput.add("ReferenceSubstitute", "True");
					} else {
						// For operations other than the two named ones, the instance context
						// physical id itself becomes the flag key.
						jOutput.add(AlternateFrameworkUtil.getJsonStringValueForKey(alternate, "InstanceContextPhysicalid"), "True");
					}				
				}
				outputBuilder.add(jOutput.build());
			}

			final JsonObjectBuilder output = createWSSuccessJson();
			output.add("isAlternateDefinedForEngineeringItem", outputBuilder.build());
			if (context.isTransactionActive()) context.commit();
			return Response.status(Response.Status.OK).entity(output.build()).build();

		} catch (AlternateFrameworkException af) {
			if (context != null && context.isTransactionActive()) context.abort();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(af)).build();
		} catch (Exception exp) {
			exp.printStackTrace();
			if (context != null && context.isTransactionActive()) context.abort();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(exp)).build();
		} finally {
			if (context != null) context.shutdown();
		}
	}

	/**
	 * This is the batched counterpart of isAlternateDefinedForEngineeringItem. All entries are
	 * collected into arrays and sent in a single indexed-service call. The response is an object
	 * keyed by primary item id instead of an array.
	 */
	@POST
	@Path("/getAlternateInfoEngineeringItems")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public final Response getAlternateInfoEngineeringItems(
			@Context HttpServletRequest iRequest, InputStream jsonInputData,
			@QueryParam("root3DSpaceUrl") String root3DSpaceUrl
	) throws Exception {
		matrix.db.Context context = null;
		try {
			context = establishContext(iRequest);

			final JsonReader reader = Json.createReader(jsonInputData);
			final JsonObject jsonInput = reader.readObject();
			final JsonArray jInputArray = jsonInput.getJsonArray("referenceObjectsInfo");
			// The requested qualification statuses are used only later, when buildResultArray
			// filters the indexed results.
			final JsonArray jAlternateQualificationStatusInputs = jsonInput.getJsonArray("AlternateQualificationFilterStatus");
			final StringList slQualificationStatus = AlternateFrameworkUtil.getValuesInStringList(jAlternateQualificationStatusInputs);

			final Hashtable<String, Object> hInput = new Hashtable<>();
			hInput.put("IncludeOtherContext", "False");

			// An empty object is the seed that buildResultArray fills.
			JsonObject jOutputOnlyWithAlternate = Json.createObjectBuilder().build();

			// The cookies, the securitytoken header and the root3DSpaceUrl query parameter are
			// handed to the indexed service. Objects.toString turns a missing header or parameter
			// into "".
			hInput.put("COOKIE", getCookieStr(iRequest));
			hInput.put("securitytoken", Objects.toString(iRequest.getHeader("securitytoken"), ""));
			hInput.put("root3DSpaceUrl", Objects.toString(root3DSpaceUrl, ""));
			final JsonArrayBuilder primaryItemJArray = Json.createArrayBuilder();
			final JsonArrayBuilder substituteArrayBuilder = Json.createArrayBuilder();
			// Primary ids are gathered in request order. Each entry's SubstituteInstancePhysicalId
			// array, or an empty array when the key is absent, is handed to
			// updateJsonArrayContents with the one shared builder.
			for (int i = 0; i < jInputArray.size(); i++) {
				final JsonObject jInputObj = jInputArray.getJsonObject(i);
				primaryItemJArray.add(AlternateFrameworkUtil.getJsonStringValueForKey(jInputObj, "PrimaryItemPhysicalId"));
				JsonArray subItems =  jInputObj.containsKey("SubstituteInstancePhysicalId")? jInputObj.getJsonArray("SubstituteInstancePhysicalId"): Json.createArrayBuilder().build();
				AlternateFrameworkUtil.updateJsonArrayContents(subItems, substituteArrayBuilder);
			}
			final JsonArray primaryItems = primaryItemJArray.build();
			final JsonArray substituteRef = substituteArrayBuilder.build();

			// A single call covers every primary item and substitute collected above.
			final JsonArray alternateinfo = new AlternateItemIndexedService(context).getItemsUsingIndexServices(context, primaryItems, substituteRef, hInput);
			JsonObject resultJsonObjectOutput =
				AlternateItemIndexedService.buildResultArray(jOutputOnlyWithAlternate, alternateinfo, slQualificationStatus);

			// Every requested primary item gets an entry, empty when no alternate was found
			for (int i = 0; i < primaryItems.size(); i++) {
				// JsonObject is immutable, so updateJsonObject returns a new object that replaces
				// the reference. The containsKey check also stops a primary id listed twice from
				// being added again.
				String physicalid = AlternateFrameworkUtil.getJsonStringValue(primaryItems, i);
				if (!resultJsonObjectOutput.containsKey(physicalid)) {
					JsonObjectBuilder objectBuilder = Json.createObjectBuilder();
					resultJsonObjectOutput = AlternateFrameworkUtil.updateJsonObject(resultJsonObjectOutput, physicalid, objectBuilder.build());
				}
			}

			final JsonObjectBuilder output = createWSSuccessJson();
			// The key name matches the per-item endpoint, but the value here is an object, not an
			// array.
			output.add("isAlternateDefinedForEngineeringItem", resultJsonObjectOutput);
			if (context.isTransactionActive()) context.commit();
			return Response.status(Response.Status.OK).entity(output.build()).build();

		} catch (AlternateFrameworkException af) {
			if (context != null && context.isTransactionActive()) context.abort();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(af)).build();
		} catch (Exception exp) {
			exp.printStackTrace();
			if (context != null && context.isTransactionActive()) context.abort();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(exp)).build();
		} finally {
			if (context != null) context.shutdown();
		}
	}

	/**
	 * Adds every entry of referenceObjectsInfo within the one transaction started by
	 * establishContext. The commit runs only after the whole loop has finished. establishContext
	 * is called before the try, so an exception from it leaves the method directly instead of
	 * producing the JSON error response.
	 */
	@POST
	@Path("/addAlternateAndSubstituteItems")
	@Produces(MediaType.APPLICATION_JSON)
	@Consumes(MediaType.APPLICATION_JSON)
	public final Response addAlternateAndSubstituteItems(
		@Context HttpServletRequest iRequest, InputStream jsonInputData
	) throws Exception {


		matrix.db.Context context = establishContext(iRequest);
		try {
			final JsonReader reader = Json.createReader(jsonInputData);
			final JsonObject jsonInput = reader.readObject();
			final JsonArray jInputArray = jsonInput.getJsonArray("referenceObjectsInfo");
			
			final Hashtable<String, Object> hInput = new Hashtable<>(1);
			// These flags are passed to add unchanged for every entry.
			hInput.put("BuildGetResultForOtherServices", "True");
			hInput.put("SkipStrictWUCRequiredCheck", "True");

			// If an add fails, control jumps to the catch before commit, and the abort there
			// covers the adds already made in this request.
			for (int i = 0; i < jInputArray.size(); i++) {
				final JsonObject jInputObj = jInputArray.getJsonObject(i);
				AlternateServiceProvider.getAlternateItemService(context).add(context, jInputObj, hInput);
			}

			// The success body holds only the status field.
			final JsonObjectBuilder output = createWSSuccessJson();
			if (context.isTransactionActive()) context.commit();
			return Response.status(Response.Status.OK).entity(output.build()).build();

		} catch (AlternateFrameworkException af) {
			if (context.isTransactionActive()) context.abort();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(af)).build();
		} catch (Exception exp) {
			exp.printStackTrace();
			if (context.isTransactionActive()) context.abort();
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity(createWSErrorJson(exp)).build();
		} finally {
			if (context != null) context.shutdown();
		}
	}

	/**
	 * Returns an authenticated context with a transaction started by start(true). If start fails,
	 * the context is shut down here before rethrowing, because the caller has not yet received it
	 * and cannot close it.
	 */
	private matrix.db.Context establishContext(final HttpServletRequest isRequest) throws WebApplicationException, MatrixException, Exception {
		final matrix.db.Context context = getAuthenticatedContext(isRequest, false);
		if (!context.isTransactionActive()) {
			try {
				context.start(true);
			} catch (Exception exp) {
				context.shutdown();
				throw exp;
			}
		}
		return context;
	}

	/**
	 * Works the same as establishContext but starts the transaction with start(false), which the
	 * getPrimaryItemsForAlternateItem endpoint uses for its read-only query.
	 */
	private matrix.db.Context establishContextInReadMode(final HttpServletRequest isRequest) throws WebApplicationException, MatrixException, Exception {
		final matrix.db.Context context = getAuthenticatedContext(isRequest, false);
		if (!context.isTransactionActive()) {
			try {
				context.start(false);
			} catch (Exception exp) {
				context.shutdown();
				throw exp;
			}
		}
		return context;
	}

	/**
	 * Rebuilds a Cookie header string as name=value pairs joined by ";" with no space. Cookies a=1
	 * and b=2 give "a=1;b=2". A request without cookies gives "".
	 */
	private String getCookieStr(HttpServletRequest isRequest) {
		Cookie[] cookies = isRequest.getCookies();
		String sCookieVal = "";
		if (cookies == null) {
			return sCookieVal;
		}

		for (Cookie cookie : cookies) {
			final String cookieName = cookie.getName();
			final String cookieVal = cookie.getValue();
			
			String sSeparator = "";
			// The separator is added only once the string is non-empty, so no leading ";" appears.
			if (!sCookieVal.isEmpty()) {
				sSeparator = ";";
			}
			sCookieVal += sSeparator;
			sCookieVal += cookieName;
			sCookieVal += "=";
			sCookieVal += cookieVal;
		}
		return sCookieVal;
	}

	
	/**
	 * Returns a serialized string rather than a builder, ready to use as the response entity. A
	 * null or empty exception message is replaced by "Error occured", so "message" is always
	 * present.
	 */
	private String createWSErrorJson(final Exception exp) throws Exception {

		final String errormessage = AlternateFrameworkUtil.isNullOrEmpty(exp.getMessage()) ? "Error occured" : exp.getMessage();

		final JsonObjectBuilder output = Json.createObjectBuilder();
		output.add("status", "error");
		output.add("message", errormessage);
		return output.build().toString();

	}

	/**
	 * Returns the builder unbuilt so that each endpoint can add its own result key next to
	 * "status".
	 */
	private JsonObjectBuilder createWSSuccessJson() throws Exception {
		final JsonObjectBuilder output = Json.createObjectBuilder();
		output.add("status", "success");
		return output;
	}
}
