/*
 * Holds the context of one alternate or substitute as up to three items, parent reference,
 * instance and model, plus a usage scope and a path id. KernelService turns those items into path
 * elements. One constructor decodes a stored path value; the other reads the items from database
 * ids. With no parent the object counts as an alternate, with a parent but no instance as a
 * reference substitute, and with an instance as an instance substitute.
 */
package com.lanvebex.alternatemanagement.content.datastorage;

import com.lanvebex.alternatemanagement.content.constants.AlternateConstants;
import com.lanvebex.alternatemanagement.content.dvo.ItemWithSelect;
import com.lanvebex.alternatemanagement.content.kernel.KernelService;
import com.lanvebex.alternatemanagement.content.util.AlternateFrameworkUtil;
import com.lanvebex.alternatemanagement.services.IAlternateExtension;
import com.lanvebex.alternatemanagement.services.IItemWithSelect;
import com.matrixone.apps.domain.util.FrameworkUtil;

import matrix.db.Context;
import matrix.db.Path;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * AlternateContextService class provides methods 
 * to identify the context elements and to construct the path required for
 * creation of Substitute context
 */
public final class AlternateContextService
{
	IItemWithSelect iParentContext = null;

	IItemWithSelect iInstanceContext = null;

	IItemWithSelect iModelContext = null;

	String contextScope = null;

	/**
	 * Only the string-decoding constructor sets pathId; the id-based constructor leaves it null.
	 */
	String pathId = null;

	public AlternateContextService(String pathId, String contextIdInfo, String usageScope)
	{
		this.pathId = pathId;
		// Null or empty info leaves all three items and the scope null, so isAlternate then
		// returns true.
		if (AlternateFrameworkUtil.isNotNullAndNotEmpty(contextIdInfo))
		{
			StringList sl = FrameworkUtil.split(contextIdInfo, "^");

			// entry 0 is skipped; then parent, optional instance, optional model
			int index = 1;
			this.iParentContext = getIItemWithSelect(sl.get(index++));
			if (sl.size() > index) {
				this.iInstanceContext = getIItemWithSelect(sl.get(index++));
				if(!this.iInstanceContext.isInstance())
					{
					iModelContext = iInstanceContext;
					this.iInstanceContext = null;
					}
				if((null != this.iInstanceContext) && sl.size() > index )
					this.iModelContext = getIItemWithSelect(sl.get(index++));
			}
			this.contextScope = usageScope;
		}
	}

	public AlternateContextService(matrix.db.Context context, String elemCtxPath, String scopePath,  boolean inst, IAlternateExtension eExt)
			throws MatrixException
			{
		//Parent, Instance , Product
		if (AlternateFrameworkUtil.isNotNullAndNotEmpty(elemCtxPath))
		{
			// When inst is true, elemCtxPath is a connection id; the parent is the reference on
			// its from side, and the connection itself becomes the instance.
			if(inst)
			{
				String riPID = KernelService.getConnectionInfo(context, elemCtxPath, "from.physicalid");
				this.iParentContext = KernelService.getPathReferenceInfo(context, riPID);
				iInstanceContext = KernelService.getPathInstanceInfo(context, elemCtxPath);
			}
			else
			{
				this.iParentContext = KernelService.getPathReferenceInfo(context, elemCtxPath);
			}

			// The scope is always Strict here, because getContextScopeAttrValue returns that
			// constant without reading anything.
			this.contextScope = getContextScopeAttrValue(context, eExt);

			if(AlternateFrameworkUtil.isNotNullAndNotEmpty(scopePath))
			{
				iModelContext = KernelService.getPathReferenceInfo(context, scopePath);
			}
		}
			}

	public final String getPathId()
	{
		return pathId;
	}

	public final Path.Element[] getContextPath(matrix.db.Context ctx) throws MatrixException
	{
		return KernelService.getPathElements(iParentContext,iInstanceContext,iModelContext);
	}

	public final boolean isSubstitute_Reference()
	{
		return (getParentContext() != null && getInstanceContext() == null);
	}

	public final boolean isSubstitute_Instance()
	{
		return (getInstanceContext() != null);
	}

	/**
	 * Because this is the negation of isAlternate, it is true whenever a parent exists, with or
	 * without an instance.
	 */
	public final boolean isSubstitute()
	{
		return !isAlternate();
	}

	public boolean isAlternate()
	{
		return getParentContext() == null;
	}

	public final String getContextScope()
	{
		return contextScope;
	}

	public final IItemWithSelect getParentContext()
	{
		return iParentContext;
	}

	public final IItemWithSelect getInstanceContext()
	{
		return iInstanceContext;
	}

	public final IItemWithSelect getModelContext()
	{
		return iModelContext;
	}

	private IItemWithSelect getIItemWithSelect(String ctxIdinfo)
	{
		// Each entry is comma-separated. Field 0 equal to "connection" in any case marks an
		// instance item, and fields 1 to 5 go to ItemWithSelect in order, so at least six fields
		// are expected.
		StringList sl = FrameworkUtil.split(ctxIdinfo, ",");
		return new ItemWithSelect(sl.get(1),sl.get(2),sl.get(3),sl.get(4),sl.get(5),
				"connection".equalsIgnoreCase(sl.get(0)));
	}

	private static String getContextScopeAttrValue(matrix.db.Context ctx, IAlternateExtension eExt)
			throws MatrixException
			{
		return AlternateConstants.CONTEXT_SCOPE_RANGE_VALUE_STRICT;
			}

}
