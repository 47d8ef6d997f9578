/*
 * Supplies default applicability rules for alternate items and lazy access to the configuration
 * extension, and leaves the license product list to subclasses. isApplicable and
 * isInstanceSplitApplicable test an item's context service against the caller's model id and its
 * parent, instance and logical id lists. Alternate-type items always pass the first test and
 * always fail the second. The instance split test also needs the ConfiguredContextProduct entry in
 * the params set to "true". checkLicense is final and passes getProductsForLicenseCheck's result
 * to AlternateFrameworkUtil.checkLicense.
 */
package com.lanvebex.alternatemanagement.extensions;

import com.lanvebex.alternatemanagement.content.datastorage.AlternateContextService;
import com.lanvebex.alternatemanagement.content.exceptions.AlternateFrameworkException;
import com.lanvebex.alternatemanagement.content.extensions.AlternateExtensionServiceProvider;
import com.lanvebex.alternatemanagement.content.util.AlternateFrameworkUtil;
import com.lanvebex.alternatemanagement.services.IAlternateConfigurationExtension;
import com.lanvebex.alternatemanagement.services.IAlternateExtension;
import com.lanvebex.alternatemanagement.services.IAlternateItemInfo;
import com.lanvebex.alternatemanagement.services.IItemWithSelect;

import java.util.Hashtable;

import matrix.db.Context;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Abstract implementation of IAlternateExtension interface.
 * 
 *
 */
public abstract class AlternateExtensionAdapter implements IAlternateExtension
{
	/**
	 * Cached configuration extension: it stays null until getAlternateConfigurationExtension first
	 * fetches it, and later calls reuse it.
	 */
	IAlternateConfigurationExtension iAlternateConfigurationExtension = null;
	
	/**
	 * Decides in order. Alternates pass at once. A model context whose physical id differs from
	 * sModelContextId fails. An instance context whose logical id is missing from a non-empty
	 * slLogicalIds fails. A configured context product that has an instance context is judged by
	 * slInstanceContextIds. Every other case is judged by whether slParentContextIds holds the
	 * parent's physical id.
	 */
	@Override
	public boolean isApplicable(Context ctx, IAlternateItemInfo aItemInfo, StringList slParentContextIds, StringList slInstanceContextIds,
			StringList slLogicalIds, String sModelContextId, String sUserSelectedContext, Hashtable<String, Object> hParams)
			throws AlternateFrameworkException, MatrixException
	{
		AlternateContextService aAlternateContextService = aItemInfo.getAlternateContextService();
		if (aAlternateContextService.isAlternate())
		{
			return true;
		}
		
		IItemWithSelect aInstanceContext = aAlternateContextService.getInstanceContext();
		IItemWithSelect aParentContext = aAlternateContextService.getParentContext();

		IItemWithSelect aCurrent_ModelContext = aAlternateContextService.getModelContext();
		if (aCurrent_ModelContext != null)
		{
			//Return False, the model is not same as of current
			if (!aCurrent_ModelContext.getPhysicalId().equals(sModelContextId))
				return false;
		}
		
		// When getSize reports zero for slLogicalIds, no logical filter applies and this check is
		// skipped.
		if (aInstanceContext != null)
		{
			//Logical ID is specified and is not present in list of StructureItem Logical Ids
			if ((AlternateFrameworkUtil.getSize(slLogicalIds) != 0) && !slLogicalIds.contains(aInstanceContext.getLogicalId()) )
				return false;
		}
		
		// Example: with ConfiguredContextProduct set to "TRUE" and an instance context present,
		// only the instance list decides, and the parent list is never consulted.
		if ( isConfiguredContextProduct(hParams) && aInstanceContext != null)
		{
			return slInstanceContextIds.contains(aInstanceContext.getPhysicalId());
		}
		
		return slParentContextIds.contains(aParentContext.getPhysicalId());
	}
	
	/**
	 * Passes only when every condition holds: the configured context flag is set, the item is not
	 * an alternate, the model matches, an instance context exists and its logical id is in
	 * slLogicalIds, the parent id is listed, and the instance id is not listed.
	 */
	@Override
	public boolean isInstanceSplitApplicable(Context ctx, final IAlternateItemInfo aItemInfo, StringList slParentContextIds, StringList slInstanceContextIds,
			StringList slLogicalIds, String sModelContextId, String sUserSelectedContext, Hashtable<String, Object> hParams)
			throws AlternateFrameworkException, MatrixException
	{
		if ( !isConfiguredContextProduct(hParams))
			return false;
		
		AlternateContextService aAlternateContextService = aItemInfo.getAlternateContextService();
		if (aAlternateContextService.isAlternate())
		{
			return false;
		}	
		
		IItemWithSelect aInstanceContext = aAlternateContextService.getInstanceContext();
		IItemWithSelect aParentContext = aAlternateContextService.getParentContext();
		
		IItemWithSelect aCurrent_ModelContext = aAlternateContextService.getModelContext();
		if (aCurrent_ModelContext != null && !aCurrent_ModelContext.getPhysicalId().equals(sModelContextId))
		{
			//Model is not same as of current
			return false;
		}

		// Unlike isApplicable, an empty slLogicalIds makes this test fail instead of skipping the
		// filter, and a missing instance context also fails.
		if (aInstanceContext != null)
		{
			//Logical ID is not present in list of StructureItem Logical Ids
			if ( !slLogicalIds.contains(aInstanceContext.getLogicalId()) ){
				return false;
			}
		}
		else{
			return false;
		}
		
		return slParentContextIds.contains(aParentContext.getPhysicalId()) && !slInstanceContextIds.contains(aInstanceContext.getPhysicalId());
	}

	@Override
	public IAlternateConfigurationExtension getAlternateConfigurationExtension (Context ctx) throws MatrixException
	{
		// The lookup through AlternateExtensionServiceProvider runs once per adapter instance; if
		// it returns null, the next call looks it up again.
		if(iAlternateConfigurationExtension==null)
		{
			iAlternateConfigurationExtension = AlternateExtensionServiceProvider.getAlternateConfigurationExtensionService(ctx);
		}
		return iAlternateConfigurationExtension;
	}

	@Override
	public final void checkLicense(Context ctx) throws MatrixException
	{
		AlternateFrameworkUtil.checkLicense(ctx, getProductsForLicenseCheck(ctx));
	}

	/**
	 * Returns the products to check the license for.
	 * 
	 * @param ctx
	 *            - Matrix Context Object
	 * @return <b> String[] </b> - List of products
	 */
	protected abstract String[] getProductsForLicenseCheck(Context ctx);
	
	/**
	 * Compares the entry with "true" ignoring case. A null table or a missing key gives false,
	 * while a non-String value throws ClassCastException.
	 */
	private boolean isConfiguredContextProduct(final Hashtable<String, Object> hParams)
	{
		return hParams != null && "true".equalsIgnoreCase((String) hParams.get("ConfiguredContextProduct"));
	}

}
