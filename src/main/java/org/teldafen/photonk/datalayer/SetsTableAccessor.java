/*
 * Returns every row of the SETS table, ordered by ID, as the raw HDS result of an active:sqlQuery
 * request. The result is bound to the photonk:sets golden thread.
 */
package org.teldafen.photonk.datalayer;

import org.netkernel.layer0.nkf.INKFRequest;
import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;

public class SetsTableAccessor extends StandardAccessorImpl {

	public void onSource(INKFRequestContext aHelper) throws Exception {
		String query = "SELECT * FROM SETS ORDER BY ID;";
		INKFRequest req = aHelper.createRequest("active:sqlQuery");
		req.addArgumentByValue("operand", query);
		req.setRepresentationClass(IHDSNode.class);
		IHDSNode sets = (IHDSNode)aHelper.issueRequest(req);
		// The thread is attached before the response is created, so cutting photonk:sets makes
		// this cached table go stale.
		INKFRequest gtReq = aHelper.createRequest("active:attachGoldenThread");
		gtReq.addArgument("id", "photonk:sets"); /* bound to sets */
		aHelper.issueRequest(gtReq);
		aHelper.createResponseFrom(sets);
	}
}
