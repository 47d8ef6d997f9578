package matrix.db;

import java.util.Map;

/**
 * Stand-in for the selected values of a path; a select without a value gives "".
 */
public class PathWithSelect
{
	private final Map<String, String>	values;

	PathWithSelect(Map<String, String> values)
	{
		this.values = values;
	}

	public String getSelectData(String select)
	{
		return values.getOrDefault(select, "");
	}
}
