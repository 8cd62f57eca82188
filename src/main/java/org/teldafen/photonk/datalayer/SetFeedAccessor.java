/*
 * Builds an RSS 2.0 feed for one set, given its numeric id. The set's row from SETS supplies the
 * feed's title, description and optional thumbnail image, and the configured base URL is put in
 * front of every link. The images come from a second request to meta:setAccessor as guest, and
 * each row under /folder/images/row becomes one entry that links to the image and carries its
 * large JPEG as an enclosure. The finished feed is attached to the photonk:sets golden thread and
 * returned wrapped in a FeedAspect.
 */
package org.teldafen.photonk.datalayer;

import com.sun.syndication.feed.synd.SyndContent;
import com.sun.syndication.feed.synd.SyndContentImpl;
import com.sun.syndication.feed.synd.SyndEnclosureImpl;
import com.sun.syndication.feed.synd.SyndEntryImpl;
import com.sun.syndication.feed.synd.SyndFeedImpl;
import com.sun.syndication.feed.synd.SyndImageImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.netkernel.layer0.nkf.INKFRequest;
import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;
import org.pinkypipes.aspect.FeedAspect;

public class SetFeedAccessor extends StandardAccessorImpl {

	public void onSource(INKFRequestContext aContext) throws Exception {

		String setId = aContext.getThisRequest().getArgumentValue("id");
		System.out.println("requesting feed "+setId);
		// the set id goes into SQL, so only accept a number
		String query = String.format("SELECT * FROM SETS WHERE ID=%s;", Long.parseLong(setId));
		INKFRequest req = aContext.createRequest("active:sqlQuery");
		req.addArgumentByValue("operand", query);
		req.setRepresentationClass(IHDSNode.class);
		IHDSNode setRow = ((IHDSNode)aContext.issueRequest(req)).getFirstNode("/resultset/row");
		
		// Links are joined to the base URL with no separator, so the configured url is expected to
		// end in a slash.
		IHDSNode config = (IHDSNode)aContext.source("res:/etc/photonkConfig.xml", IHDSNode.class);
		String baseURL = config.getFirstValue("/config/url").toString();
		SyndFeedImpl feed = new SyndFeedImpl();
		
		// fill in standard fields
		feed.setTitle(setRow.getFirstValue("NAME").toString());
		feed.setDescription(setRow.getFirstValue("DESC").toString());
		feed.setLink(baseURL+"setfeed/"+setId);
		feed.setFeedType("rss_2.0");
		
		// fill in image
		Long icon = (Long)setRow.getFirstValue("ICON");
		// ICON is null when the set has no icon, and the feed is then left without an image.
		if (icon!=null) {
			SyndImageImpl image = new SyndImageImpl();
			image.setTitle("");
			image.setUrl(baseURL+"imageid/thumb/"+icon.toString());
			feed.setImage(image);
		}
		
		// The path "/<id>/" has no page part, which SetAccessor reads as page 0, so only that
		// page's images become entries.
		INKFRequest req2 = aContext.createRequest("meta:setAccessor");
		req2.addArgument("username","guest");
		req2.addArgument("path", "/"+setId+"/");
		req2.setRepresentationClass(IHDSNode.class);
		IHDSNode setData = (IHDSNode)aContext.issueRequest(req2);
		
		// fill in entries
		List entries = new ArrayList(64);
		for(IHDSNode n:setData.getNodes("/folder/images/row")) {
			SyndEntryImpl entry = new SyndEntryImpl();
			entry.setTitle(n.getFirstValue("NAME").toString());

			SyndContent desc = new SyndContentImpl();
			desc.setType("text/plain");
			desc.setValue(n.getFirstValue("DESC").toString());
			entry.setDescription(desc);
			
			String imageId=n.getFirstValue("ID").toString();
			entry.setLink(baseURL+"set/"+setId+"/"+imageId);
			// CREATETIME is cast straight to Date, so the query result must give a date object for
			// that column.
			entry.setPublishedDate((Date)n.getFirstValue("CREATETIME"));
			
			SyndEnclosureImpl enc = new SyndEnclosureImpl();
			enc.setType("image/jpeg");
			enc.setUrl(baseURL+"imageid/large/"+imageId);
			entry.setEnclosures(Collections.singletonList(enc));
			entries.add(entry);
		}
		
		feed.setEntries(entries);
		
		// Ties the cached feed to the photonk:sets thread so that cutting it drops the cached
		// response.
		INKFRequest gtReq = aContext.createRequest("active:attachGoldenThread");
		gtReq.addArgument("id", "photonk:sets");
		aContext.issueRequest(gtReq);
		aContext.createResponseFrom(new FeedAspect(feed));
	}
}
