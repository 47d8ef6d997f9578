package com.lanvebex.alternatemanagement.extensions;

import com.lanvebex.alternatemanagement.services.IAlternateConfigurationExtension;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Abstract implementation of IAlternateConfigurationExtension interface.
 * 
 *
 */
public abstract class AlternateConfigurationExtensionAdapter implements IAlternateConfigurationExtension
{
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanvebex.alternatemanagement.services.IAlternateConfigurationExtension#workUnderChangeRequired(matrix.db.Context)
	 */
	@Override
	public boolean workUnderChangeRequired(Context ctx) throws MatrixException
	{
		// Each public interface method delegates to a protected abstract hook, so subclasses only
		// implement the is... methods.
		return isWorkUnderChangeRequired(ctx);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.lanvebex.alternatemanagement.services.IAlternateConfigurationExtension#forbidParentRevisionForAltWithUsage(matrix.db.Context)
	 */
	@Override
	public boolean forbidParentRevisionForAltWithUsage(Context ctx) throws MatrixException
	{
		// The public method is not final, so a subclass that overrides it can bypass
		// isForbidParentRevisionForAltWithUsage.
		return isForbidParentRevisionForAltWithUsage(ctx);
	}


	/**
	 * Returns if work under change is required. <br/>
	 * This method must be implemented by the developer.
	 *
	 * @param ctx
	 *            - Matrix Context object
	 * @return <b>boolean</b> - true if work under change is required
	 * @throws MatrixException
	 *             - Matrix Exception Object
	 */
	protected abstract boolean isWorkUnderChangeRequired(Context ctx) throws MatrixException;

	/**
	 * Returns if the parent revision is forbidden for Alternates with usage. <br/>
	 * This method must be implemented by the developer.
	 *
	 * @param ctx
	 *            - Matrix Context object
	 * @return <b>boolean</b> - true if the parent revision is forbidden
	 * @throws MatrixException
	 *             - Matrix Exception Object
	 */
	protected abstract boolean isForbidParentRevisionForAltWithUsage(Context ctx) throws MatrixException;

}
