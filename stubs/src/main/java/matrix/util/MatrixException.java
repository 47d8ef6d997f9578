package matrix.util;

/**
 * Stand-in for the platform's database exception.
 */
public class MatrixException extends Exception
{
	private static final long	serialVersionUID	= 1L;

	public MatrixException(String message)
	{
		super(message);
	}

	public MatrixException(Exception cause)
	{
		super(cause.getMessage(), cause);
	}
}
