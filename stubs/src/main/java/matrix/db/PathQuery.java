package matrix.db;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Stand-in for a query on paths by type and a where expression on their elements.
 */
public class PathQuery
{
	private String	pathType	= "";
	private String	where		= "";

	/**
	 * Ignored in this stub, whereas the platform limits the search to vaults matching the pattern.
	 */
	public void setVaultPattern(String vaultPattern)
	{
	}

	public void setPathType(String pathType)
	{
		this.pathType = pathType;
	}

	public void setWhereExpression(String where)
	{
		this.where = where;
	}

	public PathQueryIterator getIterator(Context context, StringList selects, short pageSize, StringList unused1, boolean unused2)
			throws MatrixException
	{
		List<PathWithSelect> found = new ArrayList<>();
		synchronized (Store.class)
		{
			for (Store.PathRecord p : Store.paths(pathType, where))
			{
				Map<String, String> values = new LinkedHashMap<>();
				for (String select : selects)
				{
					values.put(select, Store.pathSelect(p, select));
				}
				found.add(new PathWithSelect(values));
			}
		}
		return new PathQueryIterator(found);
	}

	public void close(Context context)
	{
	}
}
