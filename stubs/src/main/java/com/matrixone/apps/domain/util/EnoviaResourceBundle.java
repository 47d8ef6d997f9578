package com.matrixone.apps.domain.util;

import java.util.Locale;
import java.util.ResourceBundle;

import matrix.db.Context;
import matrix.db.Store;
import matrix.util.MatrixException;

/**
 * Stand-in for the platform's texts: a suite's messages come from the resource bundle named
 * &lt;suite&gt;StringResource on the class path; a missing key throws.
 */
public final class EnoviaResourceBundle
{
	private EnoviaResourceBundle()
	{
	}

	public static String getProperty(Context context, String suite, String key, String language)
	{
		return ResourceBundle.getBundle(suite + "StringResource", Locale.forLanguageTag(language)).getString(key);
	}

	/** A framework property of the data file. */
	public static String getProperty(Context context, String key) throws MatrixException
	{
		return Store.property(key);
	}
}
