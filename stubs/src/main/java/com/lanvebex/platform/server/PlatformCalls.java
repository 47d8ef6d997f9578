package com.lanvebex.platform.server;

import com.lanvebex.enovia.changeaction.factory.ChangeActionFactory;
import com.lanvebex.i3dx.completion.procedure.CompletionJava;
import com.lanvebex.enovia.changeaction.interfaces.IChangeModelerOpeness;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Store;
import matrix.util.StringList;

/**
 * Stand-in for the parts of the platform that call the add-on outside REST. It fills the store
 * like HostServer, opens a context for the user of setting "user" (default the data file's default
 * user) working under the change action of setting "change", calls one entry point with the ids
 * given and prints what comes back (the user facts are printed as they are logged):
 * <ul>
 * <li>completion ID... - the completion ids of the scope items</li>
 * <li>order ID - the parent context of a substitute reference, as the change modeler asks for it</li>
 * <li>deleteAll ID - deletes every alternate of an item</li>
 * <li>validateRelease ID - validates the release of an alternate reference</li>
 * <li>qualifyFacts ID / obsoleteFacts ID - logs the qualify or obsolete user facts of a reference</li>
 * </ul>
 */
public final class PlatformCalls
{
	private static final String	PACKAGE	= "com.lanvebex.alternatemanagement.";

	private PlatformCalls()
	{
	}

	public static void main(String[] args) throws Exception
	{
		HostServer.loadData();
		Context context = new Context(System.getProperty("user", Store.getDefaultUser()));
		String changeActionId = System.getProperty("change", "");
		ChangeActionFactory.CreateChangeActionFactory().setChangeOnTransaction(context, changeActionId);
		List<String> ids = Arrays.asList(args).subList(1, args.length);
		context.start(true);
		try
		{
			System.out.println(call(context, args[0], ids));
			context.commit();
		}
		catch (InvocationTargetException e)
		{
			System.out.println("error: " + e.getCause().getMessage());
		}
		finally
		{
			context.shutdown();
		}
	}

	private static Object call(Context context, String entryPoint, List<String> ids) throws Exception
	{
		switch (entryPoint)
		{
			case "completion":
				return ((CompletionJava) newInstance("dataexchange.impl.AlternateCompletionForEKL")).main(context, ids, List.of());
			case "order":
				StringList selects = new StringList(new String[] { "physicalid", "attribute[PLMEntity.V_Name]", "revision" });
				List<BusinessObjectWithSelect> order = ((IChangeModelerOpeness) newInstance("content.extensions.AlternateChangeModelerOpennessImpl"))
						.getOrderFromObject(context, ids.get(0), selects);
				return order == null ? null : selects.stream().map(select -> select + "=" + order.get(0).getSelectData(select)).toList();
			case "deleteAll":
				Object service = invoke(Class.forName(PACKAGE + "serviceprovider.AlternateServiceProvider"), "getAlternateItemService", context);
				return invoke(service, "deleteAllAlternates", context, ids.get(0), new Hashtable<String, Object>());
			case "validateRelease":
				Object extension = invoke(Class.forName(PACKAGE + "content.extensions.AlternateExtensionServiceProvider"), "getAlternateExtensionService",
						context, ids.get(0));
				return invoke(extension, "validateRelease", context, new BusinessObject(ids.get(0)), null);
			case "qualifyFacts":
				return invoke(Class.forName(PACKAGE + "content.datastorage.AlternateItemWUCService"), "updateQualificationUserFacts", context, ids.get(0));
			case "obsoleteFacts":
				return invoke(Class.forName(PACKAGE + "content.datastorage.AlternateItemWUCService"), "updateObsoleteUserFacts", context, ids.get(0));
			default:
				throw new IllegalArgumentException("Unknown entry point " + entryPoint);
		}
	}

	private static Object newInstance(String className) throws Exception
	{
		return Class.forName(PACKAGE + className).getDeclaredConstructor().newInstance();
	}

	/** Calls the public method of that name and number of arguments, on a class for a static one. */
	private static Object invoke(Object target, String name, Object... args) throws Exception
	{
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		for (Method method : type.getMethods())
		{
			if (method.getName().equals(name) && method.getParameterCount() == args.length)
			{
				return method.invoke(target instanceof Class ? null : target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
