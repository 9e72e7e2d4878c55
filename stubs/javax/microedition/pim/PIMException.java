/*
 * Stand-in for the address-book failure exception, not the real API. Thrown by the stand-in
 * PIM/PIMList when a list cannot be opened, read or closed.
 */
package javax.microedition.pim;

public class PIMException extends Exception
{
	public PIMException()
	{
		super();
	}

	public PIMException(String message)
	{
		super(message);
	}
}
