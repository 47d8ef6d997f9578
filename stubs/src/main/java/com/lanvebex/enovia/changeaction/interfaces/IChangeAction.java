package com.lanvebex.enovia.changeaction.interfaces;

import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Stand-in for a change action of the platform.
 */
public interface IChangeAction
{
	/** An object proposed on the change action, with no activity yet. */
	ProposedChange createNoneProposedChange(Context context, BusinessObject object) throws MatrixException;

	/**
	 * An object proposed on a change action.
	 */
	interface ProposedChange
	{
		/** Records that the change makes the object obsolete. */
		void createChangeStatusObsoleteActivity(Context context, int order, String unused1, String unused2) throws MatrixException;
	}
}
