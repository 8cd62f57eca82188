package org.teldafen.photonk.view;

import java.net.URLEncoder;

import org.netkernel.layer0.nkf.INKFRequest;
import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;

/**
 * Top-level exception handler for EX_SECURITY exceptions. Redirect to sign in.
 * 
 */
public class SecurityExceptionHandler extends StandardAccessorImpl {

	public void onSource(INKFRequestContext aContext) throws Exception {
		INKFRequest req = aContext.createRequestToEndpoint("photonk:signin");
		String redirect = (String)aContext.source("httpRequest:/url", String.class);
		// Points at the sign-in endpoint's identifier, with force=true and the current request URL,
		// encoded, as the redirect parameter.
		String url = req.getIdentifier() + "?force=true&redirect=" + URLEncoder.encode(redirect, "UTF-8");
		aContext.sink("httpResponse:/redirect", url);
	}

}
