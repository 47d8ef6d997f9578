package com.matrixone.apps.domain.util;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.PathQuery;
import matrix.db.PathQueryIterator;
import matrix.db.Store;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Stand-in for the platform's command interface: answers the three commands the add-on sends,
 * with $1..$4 taken from the arguments.
 */
public final class MqlUtil
{
	private MqlUtil()
	{
	}

	public static String mqlCommand(Context context, String command, String[] args) throws MatrixException
	{
		// Only these three command texts, matched exactly apart from case, are answered and any
		// other throws, whereas the platform's command interface runs any MQL command.
		switch (command.toLowerCase())
		{
			case "list expression $1 select value dump":
				return Store.expression(args[0]);
			case "query path type $1 where $2 limit $3 select $4 dump":
				PathQuery query = new PathQuery();
				query.setPathType(args[0]);
				query.setWhereExpression(args[1]);
				PathQueryIterator paths = query.getIterator(context, new StringList(args[3]), (short) 1, null, false);
				StringBuilder dump = new StringBuilder();
				for (int count = 0; paths.hasNext() && count < Integer.parseInt(args[2]); count++)
				{
					dump.append(count > 0 ? "\n" : "").append(paths.next().getSelectData(args[3]));
				}
				return dump.toString();
			case "print bus $1 select $2 dump $3":
				return new BusinessObject(args[0]).select(context, new StringList(args[1])).getSelectData(args[1]);
			default:
				throw new MatrixException("Command not supported: " + command);
		}
	}
}
