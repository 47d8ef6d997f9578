package com.lanvebex.alternatemanagement.content.extensions;

import com.lanvebex.alternatemanagement.content.exceptions.AlternateFrameworkException;
import com.lanvebex.alternatemanagement.extensions.AlternateConfigurationExtensionAdapter;
import com.lanvebex.alternatemanagement.extensions.AlternateExtensionAdapter;
import com.lanvebex.alternatemanagement.services.IAlternateConfigurationExtension;
import com.lanvebex.alternatemanagement.services.IAlternateExtension;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * This class provides the extension implementation
 * 
 */
public final class AlternateExtensionServiceProvider
{
	/**
	 * Implementation and Configuration class
	 */
	private static final String	VPMREFERENCE_ALTERNATE_EXTENSION_CLASSNAME					= "com.lanvebex.alternatemanagement.content.extensions.VPMReferenceAlternateExtensionImpl";
	/**
	 * These implementations are loaded by name, so renaming or moving them must be matched in
	 * these strings; the compiler will not catch a mismatch.
	 */
	private static final String	VPMREFERENCE_ALTERNATE_CONFIGURATIONEXTENSION_CLASSNAME		= "com.lanvebex.alternatemanagement.content.extensions.VPMReferenceAlternateConfigurationExtensionImpl";

	/**
	 * Gives the Interface implementation instance.
	 * 
	 * @param context
	 * @param strInterfaceId
	 * @return the extension implementation instance
	 * @throws matrix.util.MatrixException
	 */
	public final static IAlternateExtension getAlternateExtensionService(Context context, String strInterfaceId)
		throws AlternateFrameworkException, MatrixException
	{
		// The cast sits outside the try block. A class that does not extend the adapter throws
		// ClassCastException here, not AlternateFrameworkException.
		return (AlternateExtensionAdapter) getClassInstance(VPMREFERENCE_ALTERNATE_EXTENSION_CLASSNAME);
	}

	/**
	 * Gives the Interface implementation instance.
	 * 
	 * @param context
	 * @return the configuration extension implementation instance
	 * @throws matrix.util.MatrixException
	 */
	public final static IAlternateConfigurationExtension getAlternateConfigurationExtensionService(Context context)
		throws AlternateFrameworkException, MatrixException
	{
		return (AlternateConfigurationExtensionAdapter) getClassInstance(VPMREFERENCE_ALTERNATE_CONFIGURATIONEXTENSION_CLASSNAME);
	}

	/**
	 * gives the instance of class.
	 * 
	 * @param strImplClassName
	 * @return an instance of Implementation class.
	 * @throws AlternateFrameworkException
	 */
	public final static Object getClassInstance(String strImplClassName) throws AlternateFrameworkException
	{
		try
		{
			// The class needs an accessible no-argument constructor. Each call creates a new
			// instance, with nothing cached.
			return Class.forName(strImplClassName).newInstance();
		}
		catch (Exception e)
		{
			// Every failure, whether a missing class, denied access or an exception from the
			// constructor, becomes this one message. The original exception is not attached.
			throw new AlternateFrameworkException(
					"Implementation class not found, please contact adminstartor");
		}
	}
}
