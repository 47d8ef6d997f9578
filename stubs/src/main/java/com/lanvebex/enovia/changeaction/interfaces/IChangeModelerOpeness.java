package com.lanvebex.enovia.changeaction.interfaces;

import java.util.List;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

/**
 * Stand-in for the platform's extension point that gives the object a change orders by.
 */
public interface IChangeModelerOpeness
{
	List<BusinessObjectWithSelect> getOrderFromObject(Context context, String objectId, StringList selectables) throws Exception;
}
