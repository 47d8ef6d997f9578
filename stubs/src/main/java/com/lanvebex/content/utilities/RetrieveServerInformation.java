package com.lanvebex.content.utilities;

import matrix.db.Context;

/**
 * Stand-in for the platform's server URL helpers: the stand-in serves one web application and no
 * tenants, so both give the URL as it is.
 */
public final class RetrieveServerInformation
{
	private RetrieveServerInformation()
	{
	}

	public static String retrieve3DSpaceWebAppFolderName(String url)
	{
		return url;
	}

	public static String addlocalhostTenantInURL(Context context, String url)
	{
		return url;
	}
}
