// Part of the NetKernel host stand-in (see README): one HTTP request's state, shared by every request
// issued to answer it: the browser's session, the scratch space, the parameters and the response state.
package org.netkernel.standin;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Exchange
{
	final Map<String, Object> mSession;
	final Map<String, Object> mScratch = Collections.synchronizedMap(new HashMap<String, Object>());
	/** "/redirect", "/code" and "/header/NAME", as the httpResponse: space names them. */
	final Map<String, Object> mResponseState = Collections.synchronizedMap(new HashMap<String, Object>());
	final List<String[]> mParameters;
	final String mUrl;

	Exchange(Map<String, Object> aSession, List<String[]> aParameters, String aUrl)
	{
		mSession = aSession;
		mParameters = aParameters;
		mUrl = aUrl;
	}
}
