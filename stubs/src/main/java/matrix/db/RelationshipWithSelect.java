package matrix.db;

import java.util.Map;

/**
 * Stand-in for the selected values of a connection and, in an expansion, of the object at its far
 * end; a select without a value gives "".
 */
public class RelationshipWithSelect
{
	private final Map<String, String>		values;
	private final BusinessObjectWithSelect	target;

	RelationshipWithSelect(Map<String, String> values, BusinessObjectWithSelect target)
	{
		this.values = values;
		this.target = target;
	}

	public String getSelectData(String select)
	{
		return values.getOrDefault(select, "");
	}

	public BusinessObjectWithSelect getTarget()
	{
		return target;
	}
}
