/*
 * Renders the user management list by querying every USERS row and, per username, the count and
 * latest TIME of its VIEWS rows. It then styles both through styleEditUsers.xsl. The response is
 * tied to the photonk:users golden thread, which EditUser cuts after each change so the list is
 * rebuilt.
 */
package org.teldafen.photonk.view.admin;

import org.netkernel.layer0.nkf.INKFRequest;
import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.nkf.INKFResponseReadOnly;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;

public class ManageUsersWidget extends StandardAccessorImpl
{
	public void onSource(INKFRequestContext aContext) throws Exception
	{
		// models
		INKFRequest queryReq = aContext.createRequest("active:sqlQuery");
		queryReq.addArgumentByValue("operand","SELECT * FROM USERS;");
		INKFResponseReadOnly users = aContext.issueRequestForResponse(queryReq);

		queryReq = aContext.createRequest("active:sqlQuery");
		queryReq.addArgumentByValue("operand","SELECT USERNAME, COUNT(USERNAME) AS COUNT, MAX(TIME) AS MAX FROM VIEWS GROUP BY USERNAME;");
		// Only the stats query asks for an IHDSNode; the users result goes to the stylesheet in
		// whatever representation active:sqlQuery returns.
		queryReq.setRepresentationClass(IHDSNode.class);
		INKFResponseReadOnly stats = aContext.issueRequestForResponse(queryReq);

		// style
		INKFRequest styleRequest = aContext.createRequest("active:xslt");
		styleRequest.addArgument("operator","res:/org/teldafen/photonk/view/admin/styleEditUsers.xsl");
		styleRequest.addArgumentFromResponse("operand",users);
		styleRequest.addArgumentFromResponse("stats",stats);
		INKFResponseReadOnly resp = aContext.issueRequestForResponse(styleRequest);

		// attach golden thread
		INKFResponseReadOnly r = aContext.createResponseFrom(resp);
		INKFRequest gtReq = aContext.createRequest("active:attachGoldenThread");
		gtReq.addArgument("id","photonk:users");
		aContext.issueRequest(gtReq);

		// respond with html
		aContext.createResponseFrom(r);
	}
}
