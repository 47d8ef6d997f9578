package com.lanvebex.alternatemanagement.services;

import com.lanvebex.alternatemanagement.content.exceptions.AlternateFrameworkException;

import java.util.Hashtable;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Interface to implement Alternate Management extension points.
 * 
 *
 */
public interface IAlternateExtension
{
	/**
	 * <br>
	 * Validate Add operation.
	 * </br>
	 * 
	 * @param ctx
	 * @param sParentPhysicalId
	 * @param sUserSelectedInstancePhysicalId
	 * @param aParentAlternateContext
	 * @param aAlternateItemsSurrogate
	 * @param hParams
	 * @return
	 * @throws AlternateFrameworkException
	 * @throws MatrixException
	 */
	int validateAdd(Context ctx, String sParentPhysicalId, String sUserSelectedInstancePhysicalId, final IAlternateItemInfo aParentAlternateContext, final List<IAlternateItemInfo> aAlternateItemsSurrogate,
			Hashtable<String, Object> hParams) throws AlternateFrameworkException, MatrixException;

	/**
	 * <br>
	 * Validate Remove operation.
	 * </br>
	 * 
	 * @param ctx
	 * @param slAlternatePhysicalIds
	 * @param hParams
	 * @return
	 * @throws AlternateFrameworkException
	 * @throws MatrixException
	 */
	int validateRemove(Context ctx, String[] slAlternatePhysicalIds, Hashtable<String, Object> hParams) throws AlternateFrameworkException, MatrixException;

	/**
	 * <br>
	 * Validate Obsolete operation.
	 * </br>
	 * 
	 * @param ctx
	 * @param slAlternatePhysicalIds
	 * @param hParams
	 * @return
	 * @throws AlternateFrameworkException
	 * @throws MatrixException
	 */
	int validateObsolete(Context ctx, String[] slAlternatePhysicalIds, Hashtable<String, Object> hParams) throws AlternateFrameworkException, MatrixException;
	
	/**
	 * Validate Release of the Alternate Item
	 * @param ctx
	 * 			- Matrix Context Object
	 * @param aAlternate
	 * 			- BusinessObject Alternate
	 * 
	 * @param hParams
	 * 			- Hashtable containing validation parameters
	 * @return
	 * 			- int validation status
	 * @throws AlternateFrameworkException
	 * 			- Alternate FrameworkException object
	 * @throws MatrixException
	 * 			- Matrix Exception Object
	 */
	int validateRelease(Context ctx, BusinessObject aAlternate, Hashtable<String, Object> hParams) throws AlternateFrameworkException, MatrixException;	

	/**
	 * <br>
	 * Validates 'forbidParentRevisionForAltWithUsage' for the substitute parent with the PhysicalId.
	 * </br>
	 * 
	 * @param ctx
	 * @param sParentPhysicalId
	 * @throws AlternateFrameworkException
	 * @throws MatrixException
	 */
	void validateForbidParentRevisionForAltUsage(Context ctx,String sParentPhysicalId) throws AlternateFrameworkException, MatrixException;
	
	/**
	 * AlternateExtensionAdapter reads the hParams key "ConfiguredContextProduct" to switch from
	 * parent-context matching to instance-context matching when an instance context is present.
	 */
	boolean isApplicable(Context ctx, final IAlternateItemInfo aItemInfo, StringList slParentContextIds, StringList slInstanceContextIds, StringList slLogicalIds,
			String sModelContextId, String sUserSelectedContext, Hashtable<String, Object> hParams) throws AlternateFrameworkException, MatrixException;
	
	/**
	 * In AlternateExtensionAdapter this is false unless "ConfiguredContextProduct" is "true". It
	 * is true when the item applies to a listed parent but its instance is not yet in
	 * slInstanceContextIds.
	 */
	boolean isInstanceSplitApplicable(Context ctx, final IAlternateItemInfo aItemInfo, StringList slParentContextIds, StringList slInstanceContextIds, StringList slLogicalIds,
			String sModelContextId, String sUserSelectedContext, Hashtable<String, Object> hParams) throws AlternateFrameworkException, MatrixException;

	/**
	 * AlternateExtensionAdapter keeps the first non-null result and returns it on later calls.
	 */
	IAlternateConfigurationExtension getAlternateConfigurationExtension(Context ctx) throws MatrixException;
	
	/**
	 * AlternateExtensionAdapter makes this final and passes the products from
	 * getProductsForLicenseCheck to AlternateFrameworkUtil.checkLicense.
	 */
	void checkLicense(Context ctx) throws MatrixException;
}
