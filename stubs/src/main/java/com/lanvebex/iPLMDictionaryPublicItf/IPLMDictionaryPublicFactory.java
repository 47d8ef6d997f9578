package com.lanvebex.iPLMDictionaryPublicItf;

import java.util.List;

import matrix.db.Context;
import matrix.db.Store;

/**
 * Stand-in for the factory of the platform's dictionary; policies come from the schema's
 * "defaultPolicy.&lt;type&gt;" entries.
 */
public class IPLMDictionaryPublicFactory
{
	public IPLMDictionaryPublicItf getDictionary()
	{
		return new IPLMDictionaryPublicItf()
		{
			@Override
			public String getClass(Context context, String type)
			{
				return type;
			}

			@Override
			public String computeNewPolicyToUse2(Context context, String dictionaryClass, List<String> interfaces)
			{
				return Store.schema("defaultPolicy." + dictionaryClass);
			}
		};
	}
}
