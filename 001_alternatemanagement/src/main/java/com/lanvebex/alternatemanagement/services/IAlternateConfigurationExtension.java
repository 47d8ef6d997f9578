package com.lanvebex.alternatemanagement.services;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Configuration related to Alternate Management framework. <br/>
 * 
 *
 */
public interface IAlternateConfigurationExtension
{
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
	boolean workUnderChangeRequired(Context ctx) throws MatrixException;
	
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
	boolean forbidParentRevisionForAltWithUsage(Context ctx) throws MatrixException;

}
