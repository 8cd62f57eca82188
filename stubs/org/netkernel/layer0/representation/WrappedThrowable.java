// Stand-in for NetKernel's wrapped throwable (the host's API, see README): how an exception reaches its handler.
package org.netkernel.layer0.representation;

public class WrappedThrowable
{
	private final Throwable mThrowable;

	public WrappedThrowable(Throwable aThrowable)
	{
		mThrowable = aThrowable;
	}

	public Throwable getThrowable()
	{
		return mThrowable;
	}
}
