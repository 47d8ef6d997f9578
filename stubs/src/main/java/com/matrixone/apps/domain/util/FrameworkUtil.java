package com.matrixone.apps.domain.util;

import matrix.db.Context;
import matrix.db.Store;
import matrix.util.StringList;

/**
 * Stand-in for the platform's framework helpers.
 */
public final class FrameworkUtil
{
	private FrameworkUtil()
	{
	}

	/**
	 * Splits the text at each occurrence of the separator, keeping empty fields.
	 */
	public static StringList split(String text, String separator)
	{
		StringList fields = new StringList();
		int start = 0;
		for (int at = text.indexOf(separator); at >= 0; at = text.indexOf(separator, start))
		{
			fields.add(text.substring(start, at));
			start = at + separator.length();
		}
		fields.add(text.substring(start));
		return fields;
	}

	/** The symbolic name registered for an admin name, "" when there is none. */
	public static String getAliasForAdmin(Context context, String adminType, String adminName, boolean cached)
	{
		return Store.symbolicName(adminType + "_", adminName);
	}
}
