package matrix.util;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the platform's list of strings.
 */
public class StringList extends ArrayList<String>
{
	private static final long	serialVersionUID	= 1L;

	public StringList()
	{
		super();
	}

	public StringList(int capacity)
	{
		super(capacity);
	}

	public StringList(String value)
	{
		super();
		add(value);
	}

	public StringList(String[] values)
	{
		super(Arrays.asList(values));
	}
}
