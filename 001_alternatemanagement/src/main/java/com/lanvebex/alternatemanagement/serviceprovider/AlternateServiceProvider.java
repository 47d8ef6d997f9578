package com.lanvebex.alternatemanagement.serviceprovider;

import com.lanvebex.alternatemanagement.content.impl.AlternateItemService;
import com.lanvebex.alternatemanagement.services.IAlternateItemService;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Service Provider for Alternate Item management
 * 
 *
 */
public final class AlternateServiceProvider
{

	/**
	 * <br>
	 * Gets the Alternate Item service
	 * </br>
	 * 
	 * @param ctx
	 * @return
	 * @throws MatrixException
	 */
	public static final IAlternateItemService getAlternateItemService(Context ctx) throws MatrixException
	{
		// A new service is created on every call. Callers that need a single instance should keep
		// the returned object.
		return new AlternateItemService(ctx);
	}

}
