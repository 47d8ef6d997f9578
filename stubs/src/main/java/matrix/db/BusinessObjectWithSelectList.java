package matrix.db;

import java.util.ArrayList;

/**
 * Stand-in for a list of selected object values.
 */
public class BusinessObjectWithSelectList extends ArrayList<BusinessObjectWithSelect>
{
	private static final long	serialVersionUID	= 1L;
}
