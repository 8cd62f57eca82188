/*
 * Builds a div of image statistics by issuing three COUNT queries over IMAGES by creation time:
 * all time, the last 365 days and the last 31 days. The result carries the photonk:images golden
 * thread, so a cached copy can be invalidated when image data changes.
 */
package org.teldafen.photonk.view.template;

import org.netkernel.layer0.nkf.INKFRequest;
import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.nkf.INKFResponseReadOnly;
import org.netkernel.layer0.nkf.NKFException;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.layer0.representation.impl.HDSBuilder;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;
import org.teldafen.photonk.datalayer.Utils;

/**
 * Returns a block of dbstats xml
 *
 */
public class DBStatsAccessor extends StandardAccessorImpl{
	
	public DBStatsAccessor() {
		
	}
	
	@Override
	public void onSource(INKFRequestContext aHelper) throws Exception {
		HDSBuilder b = new HDSBuilder();
		b.pushNode("div");
		b.addNode("@class", "dbStats");
		b.addNode("@xmlns:xrl", "http://netkernel.org/xrl");
		
		long t = System.currentTimeMillis();
		
		int imageCount = doImageCountLaterThan(0, aHelper);
		// 31536000000 ms is 365 days of 86400000 ms, and 2678400000 ms below is 31 days.
		int yearCount = doImageCountLaterThan(t - 31536000000L, aHelper);
		int monthCount = doImageCountLaterThan(t - 2678400000L, aHelper);

		b.addNode("span", "total images: " + imageCount + ", this year: " + yearCount + ", this month: " + monthCount);
		b.popNode();

		INKFResponseReadOnly resp = aHelper.createResponseFrom(b.getRoot());
		// Utils attaches the photonk:images golden thread to the built response, which is then
		// returned.
		resp = Utils.attachGoldenThread("photonk:images", resp, aHelper);
		aHelper.createResponseFrom(resp);
	}
	
	private int doImageCountLaterThan(long aTime, INKFRequestContext aHelper)
	throws NKFException{
		// Only rows strictly later than the formatted time are counted; time 0 counts every image
		// created after the epoch.
		String query = "SELECT COUNT(ID) FROM IMAGES WHERE CREATETIME>'" + Utils.formatSQLDate(aTime) + "';";
			
		INKFRequest req = aHelper.createRequest("active:sqlQuery");
		req.addArgumentByValue("operand", query);
		req.setRepresentationClass(IHDSNode.class);
		
		IHDSNode result = (IHDSNode)aHelper.issueRequest(req);
		// The single column of the first row is read and cast to Long.
		Long value = (Long)result.getFirstValue("/resultset/row/*");
		return value.intValue();
	}
}
