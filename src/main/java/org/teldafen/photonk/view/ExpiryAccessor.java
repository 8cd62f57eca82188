package org.teldafen.photonk.view;

import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.nkf.INKFResponse;
import org.netkernel.layer0.nkf.INKFResponseReadOnly;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;

/**
 * This sets an Expires header on the response representation. The expiry time is set to
 * current time + 1 day.
 * 
 */
public class ExpiryAccessor extends StandardAccessorImpl {

	/**
	 * 24 h x 60 min x 60 s x 1000 ms = 86,400,000 ms.
	 */
	private static final long DAY = 86400000L;

	public void onSource(INKFRequestContext aContext) throws Exception {
		INKFResponseReadOnly primary = aContext.sourceForResponse("arg:operand");		
		INKFResponse response = aContext.createResponseFrom(primary);
		// The header value is an absolute epoch-millisecond time, one day after this call.
		response.setHeader("httpResponse:/header/Expires", System.currentTimeMillis() + DAY);
	}

}
