package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.Store;

/**
 * Stand-in for the platform's schema lookups; "" where the schema has no value.
 */
public final class PropertyUtil
{
	private PropertyUtil()
	{
	}

	/** The actual name of a symbolic name. */
	public static String getSchemaProperty(Context context, String symbolicName)
	{
		return Store.schema(symbolicName);
	}

	/** A property of an admin object, such as a property of a policy. */
	public static String getSchemaProperty(Context context, String adminType, String adminName, String property)
	{
		return Store.schema(adminType + "." + adminName + "." + property);
	}
}
