package matrix.db;

import java.util.Map;

/**
 * Stand-in for the selected values of an object; a select without a value gives "".
 */
public class BusinessObjectWithSelect
{
	private final Map<String, String>	values;

	BusinessObjectWithSelect(Map<String, String> values)
	{
		this.values = values;
	}

	public String getSelectData(String select)
	{
		return values.getOrDefault(select, "");
	}
}
