package com.matrixone.apps.domain;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.Store;
import matrix.util.MatrixException;

/**
 * Stand-in for the platform's domain object.
 */
public class DomainObject extends BusinessObject
{
	public DomainObject()
	{
		super(null);
	}

	private DomainObject(String id)
	{
		super(id);
	}

	public static DomainObject newInstance(Context context, String id)
	{
		return new DomainObject(id);
	}

	/**
	 * Moves the object straight to the given state of its policy.
	 */
	public void setState(Context context, String state) throws MatrixException
	{
		Store.setState(context, id, state);
	}

	/**
	 * A name that starts with the prefix and that no object has yet.
	 */
	public String getUniqueName(String prefix, int digits)
	{
		return Store.uniqueName(prefix, digits);
	}
}
