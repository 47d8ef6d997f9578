import com.lanvebex.alternatemanagement.content.util.AlternateFrameworkUtil;
import com.lanvebex.alternatemanagement.serviceprovider.AlternateServiceProvider;

import matrix.db.Context;

/**
 * Program run by the background job that AlternateFrameworkUtil.performCarryOverOperationInBackground
 * starts for a large carry-over.
 */
public final class ENOAlternateManagementTriggerServices
{
	/**
	 * Carries the alternates of args[0] over to args[1], under the change action args[2] when one is
	 * given.
	 * 
	 * @param context
	 * @param args source, destination and optionally the change action id
	 * @return 0
	 * @throws Exception
	 */
	public int carryOverAlternatesWithContext(Context context, String[] args) throws Exception
	{
		String changeActionId = args.length > 2 ? args[2] : "";
		AlternateFrameworkUtil.setChangeOnTransaction(context, changeActionId);
		try
		{
			return AlternateServiceProvider.getAlternateItemService(context).carryOverAlternates(context, args[0], args[1]);
		}
		finally
		{
			AlternateFrameworkUtil.unsetChangeOnTransaction(context, changeActionId);
		}
	}
}
