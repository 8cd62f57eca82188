/*
 * Warms the image cache by walking IMAGES_BY_CREATETIME in pages of STEP ids and asking
 * photonk:imageById for each medium image. A request that takes more than 500 ms counts as freshly
 * generated, and only then is the thumb for that id also requested. It stops once count slow
 * requests are seen or the table runs out of rows, then answers "done".
 */
package org.teldafen.photonk.datalayer;

import org.netkernel.layer0.nkf.INKFRequest;
import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.nkf.INKFResponse;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.layer0.representation.IHDSNodeList;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;

public class ThumbPreCacheAccessor extends StandardAccessorImpl {

	private final int STEP=64;
	
	public void onSource(INKFRequestContext aContext) throws Exception {

		int todo = Integer.parseInt(aContext.getThisRequest().getArgumentValue("count"));
		int count=0;
		int offset=0;
		while (count<todo) {
			// Each pass reads the next STEP rows, so offset goes 0, 64, 128 and so on. With
			// count=100, paging goes on until 100 slow requests have been counted.
			String query = String.format("SELECT ID FROM IMAGES_BY_CREATETIME LIMIT %s OFFSET %s;",STEP,offset);
			IHDSNode rows = Utils.wrappedQuery(query,aContext);
			IHDSNodeList ids = rows.getNodes("/resultset/row/ID");
			// An empty page means the table is exhausted, which ends the loop even if fewer than
			// count were generated.
			if (ids.size()==0)
				break;
			for(IHDSNode idNode:ids) {
				String id = idNode.getValue().toString();
				long t0 = System.currentTimeMillis();
				INKFRequest req = aContext.createRequestToEndpoint("photonk:imageById");
				req.addArgument("image-type","medium");
				req.addArgument("id", id);
				aContext.issueRequest(req);
				// if it took us long enough we know its not from the cache
				if (System.currentTimeMillis()-t0>500) {
					// Only requests that took over the time limit count towards the total, so ids
					// already in the cache cost a request but never move count.
					count++;
					System.out.println("generated "+id);
					req = aContext.createRequestToEndpoint("photonk:imageById");
					req.addArgument("image-type","thumb");
					req.addArgument("id", id);
					aContext.issueRequest(req);
				}
			}
			offset+=STEP;
		}
		INKFResponse resp = aContext.createResponseFrom("done");
		resp.setExpiry(0);
	}
}
