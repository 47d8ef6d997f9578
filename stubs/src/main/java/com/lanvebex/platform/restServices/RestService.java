package com.lanvebex.platform.restServices;

import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;

import jakarta.servlet.http.HttpServletRequest;

import matrix.db.Context;
import matrix.db.Store;

/**
 * Stand-in for the platform's REST service base and its sign-in: plain, with no passwords. The
 * request's X-User header names the user (else the data file's default user) and its
 * X-Change-Action header the change action the user works under.
 */
public class RestService
{
	public static final String	USER_HEADER				= "X-User";
	public static final String	CHANGE_ACTION_HEADER	= "X-Change-Action";

	protected Context getAuthenticatedContext(HttpServletRequest request, boolean unused)
	{
		String user = request.getHeader(USER_HEADER);
		Context context = new Context(user == null || user.isBlank() ? Store.getDefaultUser() : user);
		String changeActionId = request.getHeader(CHANGE_ACTION_HEADER);
		if (changeActionId != null && !changeActionId.isBlank())
		{
			ChangeActionFactory.CreateChangeActionFactory().setChangeOnTransaction(context, changeActionId);
		}
		return context;
	}
}
