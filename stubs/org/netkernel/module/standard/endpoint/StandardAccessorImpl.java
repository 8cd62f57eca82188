// Stand-in for NetKernel's accessor base class (the host's API, see README): the kernel calls onSource.
package org.netkernel.module.standard.endpoint;

import org.netkernel.layer0.nkf.INKFRequestContext;

public abstract class StandardAccessorImpl
{
	public void onSource(INKFRequestContext aContext) throws Exception
	{
	}

	/** Every endpoint may be called on several threads at once here, so this changes nothing. */
	protected void declareThreadSafe()
	{
	}

	/** Failures always reach the handlers whole here, so this changes nothing. */
	protected void declareVerboseUnhandledExceptions(boolean aVerbose)
	{
	}
}
