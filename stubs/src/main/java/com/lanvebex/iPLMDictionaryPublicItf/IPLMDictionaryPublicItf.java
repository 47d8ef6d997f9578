package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;

/**
 * Stand-in for the platform's dictionary: a type's class, and the policy new objects of a class
 * take ("" when the data file names none, so the caller keeps its own).
 */
public interface IPLMDictionaryPublicItf
{
	String getClass(Context context, String type);

	String computeNewPolicyToUse2(Context context, String dictionaryClass, List<String> interfaces);
}
