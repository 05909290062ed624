package sba.common.resource;

/**
 * Represents a fatal run-time exception that occurred while retrieving
 * or manipulating resources.
 * <p>
 */
public class ResourceException
		extends RuntimeException
{
	/**
	 * Constructor.
	 *
	 * @param msg string describes the error.
	 */
	public ResourceException(
	String msg)
	{
		// Unchecked, because it extends RuntimeException; throws clauses that name it document it
		// but do not force callers to catch it.
		super(msg);
	}


	/**
	 * Constructor.
	 *
	 * @param cause exception that caused this error.
	 */
	public ResourceException(
	Exception cause)
	{
		super(cause);
	}


	/**
	 * Constructor.
	 *
	 * @param msg string describes the error.
	 * @param cause exception that caused this error.
	 */
	public ResourceException(
	String msg,
	Exception cause)
	{
		super(msg, cause);
	}
}
