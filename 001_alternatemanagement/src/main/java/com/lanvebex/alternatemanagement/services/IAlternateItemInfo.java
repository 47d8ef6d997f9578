package com.lanvebex.alternatemanagement.services;

import com.lanvebex.alternatemanagement.content.datastorage.AlternateContextService;

/**
 * 
 * Contract to get Item Information.
 * 
 *
 */
public interface IAlternateItemInfo
{
	/**
	 * Get Alternate Qualification Status
	 * 
	 * @return <b>String</b> - qualification status
	 */
	public String getAlternateQualificationStatus();

	/**
	 * Gets Alternate Reference Object Id
	 * 
	 * @return <b>String</b> - Id of the Alternate Reference Object
	 */
	public String getAlternateReferenceObjectId();

	public String getAlternatePhysicalId();

	public String getAlternateItemCurrentState();

	public String getPrimaryItemPhysicalId();

	/**
	 * AlternateCompletionForEKLHelper and AlternateExtensionAdapter call methods on this result
	 * without a null check.
	 */
	public AlternateContextService getAlternateContextService();
	
	/**
	 * set Applicable
	 * 
	 * @param aUnavailable
	 */
	public void setApplicable(boolean aUnavailable);
	
	/**
	 * set InstanceSplitApplicable
	 * 
	 * @param aUnavailable
	 */
	public void setInstanceSplitApplicable(boolean aUnavailable);

	public void setAlternateReferenceObjectId(String aAlternateReferenceObjectId);
	
	public boolean isCurrentState_InWork();
	
	public boolean isApplicable();
	
	public boolean isInstanceSplitApplicable();
	
	/**
	 * Callers in this framework cast the result to BusinessObjectWithSelect, so implementations
	 * must return that type.
	 */
	public Object getBusWithSelects();
}
