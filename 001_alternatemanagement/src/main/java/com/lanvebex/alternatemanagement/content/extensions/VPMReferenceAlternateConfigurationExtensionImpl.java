package com.lanvebex.alternatemanagement.content.extensions;

import com.lanvebex.alternatemanagement.extensions.AlternateConfigurationExtensionAdapter;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Alternate configuration extension class backed by VPMReferenceParameterization.
 * 
 */
public final class VPMReferenceAlternateConfigurationExtensionImpl extends AlternateConfigurationExtensionAdapter
{

	/**
	 * VPMReferenceParameterization class instance
	 */
	VPMReferenceParameterization							vpmReferenceParameterization				= null;

	/**
	 * Builds a new parameterization bound to the context given in this call. The field keeps only
	 * the most recent one.
	 */
	private void setVPMReferenceParameterizationInstance(Context context) throws MatrixException
	{
		vpmReferenceParameterization = new VPMReferenceParameterization(context);
	}

	/**
	 * returns whether work under change is required.
	 * 
	 * @param context
	 * @return true/false
	 * @throws matrix.util.MatrixException
	 */
	@Override
	protected final boolean isWorkUnderChangeRequired(Context context) throws MatrixException
	{
		// The parameterization is rebuilt before each query, so the answer follows the context
		// passed in, not one from an earlier call.
		setVPMReferenceParameterizationInstance(context);
		return vpmReferenceParameterization.isWorkUnderChangeRequired(context);
	}

	/**
	 * returns whether parent revision is forbidden for alternates with usage.
	 * 
	 * @param context
	 *            The context
	 * @return true or false
	 * @exception MatrixException
	 */
	@Override
	protected final boolean isForbidParentRevisionForAltWithUsage(Context context) throws MatrixException
	{
		// Rebuilt again here for the same reason. The two queries never share an instance.
		setVPMReferenceParameterizationInstance(context);
		return vpmReferenceParameterization.isForbidParentRevisionForAltWithUsage(context);
	}
}
