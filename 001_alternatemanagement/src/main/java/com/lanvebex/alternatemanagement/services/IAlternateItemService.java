package com.lanvebex.alternatemanagement.services;

import com.lanvebex.alternatemanagement.content.exceptions.AlternateFrameworkException;

import jakarta.json.JsonArray;
import jakarta.json.JsonObject;

import java.util.Hashtable;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Interface declaration for Alternate Item Service Management <br/>
 * 
 * 
 */
public interface IAlternateItemService
{

	/**
	 * Add Alternate Items and return status of each entry via JSON Object.
	 * 
	 * @param ctx
	 *            - Matrix Context object
	 * @param aPrimary
	 *            - Primary Item JSON Object.
	 * @param hParams
	 *            - Hashtable containing context information
	 * @return <b>JsonArray</b> - Array of JSON objects.
	 * 
	 * @throws AlternateFrameworkException
	 *             - Alternate Framework Exception
	 * @throws MatrixException
	 *             - Object returned by Matrix API
	 */
	public JsonArray add(Context ctx, JsonObject aPrimary, Hashtable<String, Object> hParams) throws AlternateFrameworkException, MatrixException;

	/**
	 * Remove operation.
	 * 
	 * @param ctx
	 *            - Matrix Context object
	 * @param aPrimary
	 *            - Primary Item JSON Object.
	 * @param hParams
	 *            - Hashtable containing context information
	 * @return <b>int</b> - status code
	 * @throws AlternateFrameworkException
	 *             - Alternate Framework Exception
	 * @throws MatrixException
	 *             - Object returned by Matrix API
	 */
	public int remove(Context ctx, JsonObject aPrimary, Hashtable<String, Object> hParams) throws AlternateFrameworkException, MatrixException;

	/**
	 * Mark for Obsolete operation.
	 * @param ctx
	 *            - Matrix Context object
	 * @param aPrimary
	 *            - Primary Item JSON Object.
	 * @param hParams
	 *            - Hashtable containing context information
	 * @return <b>int</b> - status code
	 * @throws AlternateFrameworkException
	 *             - Alternate Framework Exception
	 * @throws MatrixException
	 *             - Object returned by Matrix API
	 */
	public int obsolete(Context ctx, JsonObject aPrimary, Hashtable<String, Object> hParams) throws AlternateFrameworkException, MatrixException;

	/**
	 * Approve or release an Alternate
	 *
	 * @param ctx
	 *            - Matrix Context object
	 * @param aPrimary
	 *            - Primary Item JSON Object.
	 * @param hParams
	 *            - Hashtable containing context information
	 * @return <b>int</b> - status code
	 * @throws AlternateFrameworkException
	 *             - Alternate Framework Exception
	 * @throws MatrixException
	 *             - Object returned by Matrix API
	 */
	public int approve(Context ctx, JsonObject aPrimary, Hashtable<String, Object> hParams) throws AlternateFrameworkException, MatrixException;
	
	/**
	 * Update proposedFor of an alternate
	 * 
	 * @param ctx
	 *            - Matrix Context object
	 * @param aPrimary
	 *            - Primary Item JSON Object.
	 * @param hParams
	 *            - Hashtable containing context information
	 * @return <b>int</b> - status code
	 * @throws AlternateFrameworkException
	 *             - Alternate Framework Exception
	 * @throws MatrixException
	 *             - Object returned by Matrix API
	 */
	public int modifyProposedFor(Context ctx, JsonObject aPrimary,Hashtable<String, Object> hParams) throws AlternateFrameworkException, MatrixException;

	/**
	 * Gets alternate items in JSON Format.
	 * 
	 * @param ctx
	 * @param aPrimary
	 * @param hParams
	 * @return
	 * @throws AlternateFrameworkException
	 * @throws MatrixException
	 */
	public JsonArray getItems(Context ctx, JsonObject aPrimary, Hashtable<String, Object> hParams) throws AlternateFrameworkException, MatrixException;

	/**
	 * Takes the same arguments as getItems. Only the JsonArray it builds differs at this level.
	 */
	public JsonArray getPrimaryItems(Context ctx, JsonObject aPrimary, Hashtable<String, Object> hParams) throws AlternateFrameworkException, MatrixException;

	/**
	 * Shares the add/getItems signature, so the primary item is passed as JSON and not as a
	 * BusinessObject.
	 */
	public JsonArray getAllAlternateItems(Context ctx, JsonObject aPrimary, Hashtable<String, Object> hParams) throws AlternateFrameworkException, MatrixException;

	/**
	 * Removes all alternates for given item physical id.
	 * 
	 * @param ctx
	 * @param sItemPhysicalId
	 * @param aControl
	 * @return
	 * @throws AlternateFrameworkException
	 * @throws MatrixException
	 */
	public int deleteAllAlternates(Context ctx, String sItemPhysicalId, Hashtable<String, Object> aControl) throws AlternateFrameworkException, MatrixException;

	
	/**
	 * Both revision ids are plain Strings, so the compiler does not catch swapped old and new ids.
	 */
	public int carryOverAlternates(Context ctx, String sOldRevId, String sNewRevId) throws AlternateFrameworkException, MatrixException;
}
