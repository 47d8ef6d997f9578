package com.lanvebex.i3dx.lwc;

import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import matrix.db.Context;
import matrix.db.Store;

/**
 * Stand-in for the platform's user facts: a fact begun on a context collects its events and, when
 * it ends, is recorded on the change action the context works under, with one log line.
 */
public final class LWCServices
{
	/**
	 * A recorded user fact.
	 */
	public static final class Userfact
	{
		public final String			changeActionId, name, description;
		public final List<LWCEvent>	events	= new ArrayList<>();

		Userfact(String changeActionId, String name, String description)
		{
			this.changeActionId = changeActionId;
			this.name = name;
			this.description = description;
		}
	}

	private static final Map<Context, Userfact>	open		= Collections.synchronizedMap(new WeakHashMap<>());
	private static final List<Userfact>			recorded	= new ArrayList<>();

	private LWCServices()
	{
	}

	public static void beginUserfact(Context context, String name, String description)
	{
		open.put(context, new Userfact(ChangeActionFactory.CreateChangeActionFactory().getActiveChangeOnContext(context), name, description));
	}

	public static void logEvents(Context context, List<LWCEvent> events)
	{
		open.get(context).events.addAll(events);
	}

	public static void endUserfact(Context context)
	{
		Userfact fact = open.remove(context);
		if (fact != null)
		{
			Store.add(context, recorded, fact);
			System.out.println("user fact " + fact.name + " " + fact.description + " on change " + fact.changeActionId + ": " + fact.events);
		}
	}

	/** The user facts recorded on a change action, oldest first. */
	public static List<Userfact> getUserfacts(String changeActionId)
	{
		synchronized (Store.class)
		{
			return recorded.stream().filter(fact -> fact.changeActionId.equals(changeActionId)).toList();
		}
	}
}
