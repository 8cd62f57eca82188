package org.teldafen.photonk.view.search;

import org.netkernel.layer0.nkf.INKFRequest;
import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;

/**
 * Keeps the posted search words in session:/search, where the search source of the data layer
 * reads them, and shows the results in the viewer.
 */
public class SearchSubmitAccessor extends StandardAccessorImpl{

	@Override
	public void onSource(INKFRequestContext aHelper) throws Exception {
		String words = (String)aHelper.source("httpRequest:/param/words", String.class);
		aHelper.sink("session:/search", words);

		INKFRequest req = aHelper.createRequestToEndpoint("photonk:viewer");
		req.addArgument("source", "search");
		req.addArgument("path", "/");
		aHelper.sink("httpResponse:/redirect", req.getIdentifier());
		aHelper.createResponseFrom("<div/>");
	}
}
