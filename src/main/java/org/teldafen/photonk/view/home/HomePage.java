/*
 * Chooses which home page resource to serve from the session login status: administrators get the
 * admin page and everyone else gets the user page, whose response is passed back unchanged.
 */
package org.teldafen.photonk.view.home;

import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.nkf.INKFResponseReadOnly;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;
import org.teldafen.photonk.datalayer.Utils;

public class HomePage extends StandardAccessorImpl
{

	public void onSource(INKFRequestContext aContext) throws Exception
	{
		IHDSNode loginStatus = (IHDSNode)aContext.source("session:loginStatus",IHDSNode.class);
		// Any status that Utils.isAdmin rejects, including a visitor who is not logged in, falls
		// through to the user page.
		if(!Utils.isAdmin(loginStatus))
		{
			INKFResponseReadOnly resp = aContext.sourceForResponse("res:/org/teldafen/photonk/view/home/homeUser.xml");
			aContext.createResponseFrom(resp);
		}
		else
		{
			INKFResponseReadOnly resp = aContext.sourceForResponse("res:/org/teldafen/photonk/view/home/homeAdmin.xml");
			aContext.createResponseFrom(resp);
		}
	}
}
