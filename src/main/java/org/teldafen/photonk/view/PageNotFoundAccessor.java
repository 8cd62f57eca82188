/*
 * Sets the HTTP response code to 404, then throws a formatted EX_NOT_FOUND exception instead of
 * returning a representation.
 */
package org.teldafen.photonk.view;

import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;

public class PageNotFoundAccessor extends StandardAccessorImpl {

	public void onSource(INKFRequestContext aContext) throws Exception {
		aContext.sink("httpResponse:/code", 404);
		throw aContext.createFormattedException("EX_NOT_FOUND", null, null, null);
	}

}
