// Stand-in for NetKernel's exception (the host's API, see README): an id and a message, with a cause chain.
package org.netkernel.layer0.nkf;

public class NKFException extends Exception
{
	private final String mId;

	public NKFException(String aId)
	{
		this(aId, null, null);
	}

	public NKFException(String aId, String aMessage, Throwable aCause)
	{
		super(aMessage, aCause);
		mId = aId;
	}

	/** The id of the innermost exception: its id if it is an NKFException, else its class name. */
	public String getDeepestId()
	{
		Throwable t = getDeepest();
		return t instanceof NKFException ? ((NKFException)t).mId : t.getClass().getName();
	}

	public String getDeepestMessage()
	{
		return getDeepest().getMessage();
	}

	private Throwable getDeepest()
	{
		Throwable t = this;
		while (t.getCause() != null)
		{
			t = t.getCause();
		}
		return t;
	}

	public String toString()
	{
		return "NKFException " + mId + (getMessage() == null ? "" : ": " + getMessage()) + (getCause() == null ? "" : " caused by " + getCause());
	}
}
