/*
 * Finds paths of the alternate context path type whose first element is a given object. One method
 * collects those paths as AlternateContextService entries; the other only tests whether at least
 * one exists. Both take the path type from AlternateReferenceService and filter on
 * element[0].physicalid.
 */
package com.lanvebex.alternatemanagement.content.datastorage;

import com.lanvebex.alternatemanagement.content.constants.AlternateConstants;
import com.lanvebex.alternatemanagement.content.util.AlternateFrameworkUtil;
import com.matrixone.apps.domain.util.MqlUtil;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;
import matrix.db.PathQuery;
import matrix.db.PathQueryIterator;
import matrix.db.PathWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

public final class AlternateContextPathsService
{
	/**
	 * Maps each path's owner from-side physical id to an AlternateContextService built from the
	 * path id and the path's value attribute, with the scope always set to Strict. Two paths with
	 * the same owner keep only the entry read last, and no match gives an empty map.
	 */
	public static final Map<String,AlternateContextService> getICObjectsPointingToPathsParent(Context context, String physicalId) throws MatrixException
	{
		String owner_from_physicalid = "owner.from.physicalid";
		String value_attr = "value";
		String obj_id_select = "id";

		Map<String,AlternateContextService> alternateContextInfoMap = new HashMap<String,AlternateContextService>();
		StringList objSelects = new StringList(new String[]{owner_from_physicalid, value_attr, obj_id_select});

		PathQuery pathQuery = new PathQuery();
		pathQuery.setVaultPattern("*");
		pathQuery.setPathType(AlternateReferenceService.getAlternateContextPathType(context));

		// The physical id is appended to the where expression as given, with no quoting.
		String strIcAltWhere = "element[0].physicalid==" + physicalId;
		pathQuery.setWhereExpression(strIcAltWhere);
		PathQueryIterator itr = null;

		try {
			itr = pathQuery.getIterator(context, objSelects, (short) 1, null, false);
			while(itr.hasNext()) {
				PathWithSelect path = itr.next();
				alternateContextInfoMap.put(path.getSelectData(owner_from_physicalid), new AlternateContextService(path.getSelectData(obj_id_select), path.getSelectData(value_attr), AlternateConstants.CONTEXT_SCOPE_RANGE_VALUE_STRICT));
			}
		} finally {
			// Closing both the iterator and the query in finally releases them even when reading a
			// path throws.
			if(null != itr) {
				itr.close();
			}
			pathQuery.close(context);
		}
		return alternateContextInfoMap;
	}
	
	public static final boolean isAnyICObjectsPointingToPathsParent(Context context, String physicalId) throws MatrixException
	{
		// The MQL query stops after one path and dumps only its id, so any non-empty output means
		// at least one such path exists.
		return AlternateFrameworkUtil.isNotNullAndNotEmpty(MqlUtil.mqlCommand(context, "query path type $1 where $2 limit $3 select $4 dump", 
				new String[]{AlternateReferenceService.getAlternateContextPathType(context), ("element[0].physicalid==" + physicalId), "1", "id"}));
	}
}
