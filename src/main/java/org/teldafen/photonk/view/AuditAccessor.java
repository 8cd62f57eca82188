/*
 * Prints the identifier of the request received as operand to standard output, then makes this
 * endpoint's response from an issuable clone of that request, so the request passes through
 * unchanged.
 */
package org.teldafen.photonk.view;

import org.netkernel.layer0.nkf.INKFRequest;
import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.nkf.INKFRequestReadOnly;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;

public class AuditAccessor extends StandardAccessorImpl {

	public void onSource(INKFRequestContext aContext) throws Exception {
		INKFRequestReadOnly request = (INKFRequestReadOnly)aContext.source("arg:operand", INKFRequestReadOnly.class);
		System.out.println(request.getIdentifier());
		
		INKFRequest reqOut = request.getIssuableClone();
		aContext.createResponseFrom(reqOut);
	}

}
