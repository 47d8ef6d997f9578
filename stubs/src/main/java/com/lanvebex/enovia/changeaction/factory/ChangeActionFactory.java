package com.lanvebex.enovia.changeaction.factory;

import com.lanvebex.enovia.changeaction.interfaces.IChangeAction;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import matrix.db.AttributeList;
import matrix.db.AttributeType;
import matrix.db.Attribute;
import matrix.db.BusinessInterfaceList;
import matrix.db.BusinessObject;
import matrix.db.Context;
import matrix.db.RelationshipType;
import matrix.db.Visuals;
import matrix.util.MatrixException;
import matrix.util.StringList;

/**
 * Stand-in for the platform's change actions. A change action is an object of the data file; the
 * change a context works under is set by the sign-in or on the transaction; an obsolete activity is
 * a "Proposed Activities" connection from the change action to the object, and the change control
 * of an object is the change action it is proposed on ("NONE" when none).
 */
public final class ChangeActionFactory
{
	private static final String					PROPOSED_ACTIVITIES	= "Proposed Activities";
	private static final Map<Context, String>	activeChanges		= Collections.synchronizedMap(new WeakHashMap<>());

	public static ChangeActionFactory CreateChangeActionFactory()
	{
		return new ChangeActionFactory();
	}

	/** The change action the context works under, "" when none. */
	public String getActiveChangeOnContext(Context context)
	{
		return activeChanges.getOrDefault(context, "");
	}

	public void setChangeOnTransaction(Context context, String changeActionId)
	{
		activeChanges.put(context, changeActionId);
	}

	public void unsetChangeOnTransaction(Context context)
	{
		activeChanges.remove(context);
	}

	public IChangeAction retrieveChangeActionFromDatabase(Context context, String changeActionId) throws MatrixException
	{
		BusinessObject changeAction = new BusinessObject(changeActionId);
		changeAction.select(context, new StringList("type"));
		return (ctx, object) -> (ctx2, order, unused1, unused2) -> {
			AttributeList attributes = new AttributeList(1);
			attributes.addElement(new Attribute(new AttributeType("Activity Type"), "Obsolete"));
			changeAction.connect(ctx2, new Visuals(), new RelationshipType(PROPOSED_ACTIVITIES), true, object, new BusinessInterfaceList(),
					attributes, "", "", "", "", null);
		};
	}

	/** For each id, the change action the object is proposed on, or "NONE". */
	public Map<String, String> getChangeControlFromPidList(Context context, StringList ids) throws MatrixException
	{
		Map<String, String> controls = new LinkedHashMap<>();
		String select = "to[" + PROPOSED_ACTIVITIES + "].from.physicalid";
		for (String id : ids)
		{
			String changeActionId = new BusinessObject(id).select(context, new StringList(select)).getSelectData(select);
			controls.put(id, changeActionId.isEmpty() ? "NONE" : changeActionId);
		}
		return controls;
	}
}
