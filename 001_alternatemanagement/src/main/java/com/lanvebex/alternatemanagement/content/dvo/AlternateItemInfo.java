package com.lanvebex.alternatemanagement.content.dvo;

import com.lanvebex.alternatemanagement.content.datastorage.AlternateContextService;
import com.lanvebex.alternatemanagement.services.IAlternateItemInfo;

/**
 * The Class provides generic Alternate Item related information.
 */
abstract class AlternateItemInfo implements IAlternateItemInfo
{
	/**
	 * Alternate Object ObjectId
	 */
	private String alternateItemObjectId = null;

	/**
	 * Current state of the alternate item
	 */
	private String alternateItemCurrentState = null;

	/**
	 * Alternate reference ObjectId
	 */
	private String alternateReferenceObjectId = null;

	/**
	 * Primary Object id
	 */
	private String primaryItemObjectId = null;

	/**
	 * Specifies whether applicable or not
	 */
	private boolean isApplicable = true;

	/**
	 * Whether instance Split applicable or not.
	 */
	private boolean isSplitInstanceApplicable = false;

	/**
	 * Alternate context service
	 */
	private AlternateContextService alternateContextService = null;

	/**
	 * @param primaryItemObjectId
	 * @param alternateItemObjectId
	 * @param alternateItemCurrentState
	 * @param alternateContextService
	 */
	AlternateItemInfo(String primaryItemObjectId, String alternateItemObjectId, String alternateItemCurrentState,
			AlternateContextService alternateContextService)
	{
		// The alternate reference id is not set here. It stays null until
		// setAlternateReferenceObjectId is called, unless a subclass overrides the getter.
		this.primaryItemObjectId = primaryItemObjectId;
		this.alternateItemObjectId = alternateItemObjectId;
		this.alternateContextService = alternateContextService;
		this.alternateItemCurrentState = alternateItemCurrentState;
	}

	/**
	 * @return the alternateReferenceObjectId
	 */
	@Override
	public String getAlternateReferenceObjectId()
	{
		// The DB-select subclass overrides this to read from its select data, so there the value
		// given to the setter is not what gets returned.
		return alternateReferenceObjectId;
	}

	/**
	 * Return ObjectId
	 * 
	 * @return ObjectId
	 */
	@Override
	public final String getAlternatePhysicalId()
	{
		return alternateItemObjectId;
	}

	/**
	 * Return alternate context service
	 * 
	 * @return AlternateContextService
	 */
	@Override
	public final AlternateContextService getAlternateContextService()
	{
		return alternateContextService;
	}

	/**
	 * set alternate applicable or not
	 * 
	 * @param isValid
	 */
	@Override
	public final void setApplicable(boolean isValid)
	{
		// Applicability starts as true and instance split starts as false. Both can be changed
		// only through these setters.
		this.isApplicable = isValid;
	}

	/**
	 * set alternate instance split applicable or not
	 * 
	 * @param isValid
	 */
	@Override
	public final void setInstanceSplitApplicable(boolean isValid)
	{
		this.isSplitInstanceApplicable = isValid;
	}

	/**
	 * Tells whether the qualification status is "Proposed"
	 * 
	 * @return true/false
	 */
	@Override
	public final boolean isCurrentState_InWork()
	{
		// This checks the subclass's qualification status, not alternateItemCurrentState. The
		// literal is the receiver, so a null status gives false. The match is case-sensitive.
		return "Proposed".equals(getAlternateQualificationStatus());
	}

	/**
	 * Gives whether Alternate is applicable or not.
	 * 
	 * @return true or false
	 */
	@Override
	public final boolean isApplicable()
	{
		return isApplicable;
	}

	/**
	 * Gives whether Alternate is instance split applicable or not.
	 * 
	 * @return true or false
	 */
	@Override
	public final boolean isInstanceSplitApplicable()
	{
		return isSplitInstanceApplicable;
	}

	/**
	 * @param alternateReferenceObjectId the alternateReferenceObjectId to set
	 */
	@Override
	public final void setAlternateReferenceObjectId(String alternateReferenceObjectId)
	{
		this.alternateReferenceObjectId = alternateReferenceObjectId;
	}

	/**
	 * @return the primaryObjectId
	 */
	@Override
	public final String getPrimaryItemPhysicalId()
	{
		return primaryItemObjectId;
	}

	/**
	 * @return the alternateItemCurrentState
	 */
	@Override
	public final String getAlternateItemCurrentState()
	{
		return alternateItemCurrentState;
	}
}
