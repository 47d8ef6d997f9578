package com.lanvebex.alternatemanagement.content.extensions;

import com.lanvebex.alternatemanagement.content.util.AlternateFrameworkUtil;
import com.matrixone.apps.domain.util.MqlUtil;

import jakarta.json.JsonObject;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Common place for all VPMReference Alternates and Substitutes parametrization options.
 */
@SuppressWarnings(
{ "PMD.ClassWithOnlyPrivateConstructors",
  "PMD.AtLeastOneConstructor" })
final class VPMReferenceParameterization
{

     /** Defines the Json containing all the user selected parameters values
     *
     */
    @SuppressWarnings("java:S1700")
    private JsonObject userSelectedParamOptions;

    /**
     * Name of the expression whose value holds the Alternates and Substitutes parametrization as JSON.
     */
    private static final String ALTSUB_EXPRESSION = "ENOXENGAltSubParameterization";

    /**
     * Flag Identify is AlternateExtension has work under change is required or not.
     */
    private static final String ALTSUB_WORKUNDERCHANGE = "AlternateMgtWorkUnderChange";

    /**
     * Flag Identifying if we need to block creation of new revisions on parent
     * object in case Alternates have some instances already.
     */
    private static final String ALTSUB_FORBID_PARENT_REVISION = "AlternateForbidParentRevision";

    /**
     * Value of a flag that is set.
     */
    private static final String CONSTANT_TRUE = "True";

    // The expression is read once here. Later flag reads use this snapshot, so a new instance is
    // needed to see changed settings.
    VPMReferenceParameterization(final Context context) throws MatrixException
    {
        userSelectedParamOptions = getAltSubUserSelectedParamValues(context);
    }

    /**
     * @param context     which has information of user and password.
     * @return true if work under change is required, default is not required.
     */
    final boolean isWorkUnderChangeRequired(final Context context)
    {
        String jsonValueForKey = getJsonValue(ALTSUB_WORKUNDERCHANGE);
        // Only the exact, case-sensitive "True" enables it. A missing key or any other value means
        // not required.
        return CONSTANT_TRUE.equals(jsonValueForKey);
    }

    /**
     * @param context   context which has information of user and password.
     * @return true if its required otherwise false.
     */
    final boolean isForbidParentRevisionForAltWithUsage(final Context context)
    {
        String jsonValue = getJsonValue(ALTSUB_FORBID_PARENT_REVISION);
        // Same exact "True" rule; a missing key leaves the restriction off.
        return CONSTANT_TRUE.equals(jsonValue);
    }

    private String getJsonValue(String key)
    {
        return AlternateFrameworkUtil.getJsonStringValueForKey(userSelectedParamOptions, key);
    }

    /**
     * @param context Context which has information of user and password.
     * @return JSON of current Alternates and Substitutes parametrization user selections.
     * @throws MatrixException             when there is an error executing MQL
     */
    private JsonObject getAltSubUserSelectedParamValues(final Context context) throws MatrixException
    {
        // The expression name is passed as the $1 argument rather than concatenated into the
        // command. The dump output is parsed as JSON.
        String mqlQuery = MqlUtil.mqlCommand(context, "list expression $1 select value dump",
                new String[] { ALTSUB_EXPRESSION });
        return AlternateFrameworkUtil.readJsonObjectFromString(mqlQuery);
    }
}
