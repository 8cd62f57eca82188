/*
 * Returns the page title, which is scratch:title followed by " - PhotoNK", or just "PhotoNK".
 */
package org.teldafen.photonk.view.template;

import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;

/**
 * 
 * Dynamic Page title generation.
 *
 */
public class PageTitle extends StandardAccessorImpl{
	
	public void onSource(INKFRequestContext aHelper)
	throws Exception {
		String title;
		try {
			title = (String)aHelper.source("scratch:title", String.class) + " - PhotoNK";			
		} catch (Exception e) {
			title = "PhotoNK";
		}
		aHelper.createResponseFrom(title);		
	}
}
