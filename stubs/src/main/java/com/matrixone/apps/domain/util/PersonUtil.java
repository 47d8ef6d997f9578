package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.Store;

/**
 * Stand-in for the platform's person lookups: the context user's entry in the data file.
 */
public final class PersonUtil
{
	private PersonUtil()
	{
	}

	public static String getActiveOrganization(Context context)
	{
		return Store.userValue(context.getUser(), "organization");
	}

	public static String getActiveProject(Context context)
	{
		return Store.userValue(context.getUser(), "project");
	}

	public static String getActiveSecurityContext(Context context)
	{
		return Store.userValue(context.getUser(), "securityContext");
	}
}
