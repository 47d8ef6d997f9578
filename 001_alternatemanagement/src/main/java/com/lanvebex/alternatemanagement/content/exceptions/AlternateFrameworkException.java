package com.lanvebex.alternatemanagement.content.exceptions;

import matrix.util.MatrixException;

/**
 * Handles the exceptions for Alternate Framework
 */
public final class AlternateFrameworkException extends MatrixException
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * @param message
	 */
	public AlternateFrameworkException(String message)
	{
		// Only a message is carried. This constructor takes no cause.
		super(message);
	}
}
