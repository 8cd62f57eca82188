/*
 * Renders the sign-in status widget by running styleSigninWidget.xsl over the session's
 * loginStatus tree, and passes a null operand when there is no session.
 */
package org.teldafen.photonk.view.signin;

import org.netkernel.layer0.nkf.INKFRequest;
import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.nkf.INKFResponseReadOnly;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;

public class SigninWidget extends StandardAccessorImpl{
	public SigninWidget() {
		
	}
	
	@Override
	public void onSource(INKFRequestContext aContext) throws Exception {
		IHDSNode loginStatus;
		
		try {
			loginStatus = (IHDSNode)aContext.source("session:loginStatus", IHDSNode.class);
		} catch (Exception e) {
			// Any failure while sourcing the session is treated as being signed out.
			loginStatus = null; // No such node;
		}
		
		INKFRequest req = aContext.createRequest("active:xslt");
		req.addArgument("operator", "res:/org/teldafen/photonk/view/signin/styleSigninWidget.xsl");
		req.addArgumentByValue("operand", loginStatus);
		
		INKFResponseReadOnly resp = aContext.issueRequestForResponse(req);
		
		aContext.createResponseFrom(resp);
	}
}
