/*
 * Builds the breadcrumb and previous/next bar for the image viewer as XHTML for XRL to resolve. It
 * fetches folder data for the source and path and turns each slash in the path into a crumb link.
 * It finds the current image's position by ID and adds enabled or disabled previous and next
 * arrows. It also adds a feed link for set sources.
 */
package org.teldafen.photonk.view.image;

import org.netkernel.layer0.nkf.INKFRequest;
import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.nkf.INKFRequestReadOnly;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.layer0.representation.IHDSNodeList;
import org.netkernel.layer0.representation.impl.HDSBuilder;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;
import org.teldafen.photonk.datalayer.Utils;

public class NavigationBar extends StandardAccessorImpl
{
	@Override
	public void onSource(INKFRequestContext aHelper) throws Exception
	{
		INKFRequestReadOnly thisReq = aHelper.getThisRequest();
	
		String path = thisReq.getArgumentValue("path");
		String name = thisReq.getArgumentValue("name");
		String source = thisReq.getArgumentValue("source");
		
		HDSBuilder b = new HDSBuilder();
		
		b.pushNode("div");
			b.addNode("@class","navbar");
			b.addNode("@xmlns:xrl","http://netkernel.org/xrl");
			
			b.pushNode("a","home");
			
				Utils.addXRLResolveInline(b,"href","meta:photonk:home");
		
			b.popNode();

			b.addNode("span"," / ");
					
			INKFRequest req = aHelper.createRequestToEndpoint("folderData");
			req.addArgument("source",source);
			req.addArgument("path",path);
			req.setRepresentationClass(IHDSNode.class);
			
			IHDSNode folderData = (IHDSNode)aHelper.issueRequest(req);
			
			//tokenise path
			int i = 0;
			int level = 1;
			do
			{
				int slashIndex = path.indexOf('/',i);
				if(slashIndex>=0)
				{
					String pathElement = path.substring(i,slashIndex);

					// The first element is empty because the path starts with a slash, so the
					// source name labels it unless a folder name replaces it.
					if(i==0)
					{
						pathElement = source;
					}
					
					//switcheroo to get PROPER name
					String folderDataName = (String)folderData.getFirstValue("/folder/details/path/row["+level+"]");
					if(folderDataName!=null)
					{
						pathElement = folderDataName;
					}
					
					b.pushNode("a",pathElement);

					Utils.addXRLResolveInline(b,"href","meta:photonk:viewer","path",path.substring(0,slashIndex+1),"source",source,"name","");

					b.popNode();
					
					b.addNode("span"," / ");
				}
				i = slashIndex + 1;
				level++;
			}
			while(i>0);
		
			IHDSNodeList images = folderData.getNodes("/folder/images/row");

			int imageCount = images.size();

			// A missing name or an ID not in the folder leaves the position at 0, matching
			// ImagePanel's fallback to the first image.
			int thisIndex = 0;
			if(name!=null)
			{
				for(int k=0; k<imageCount; k++)
				{
					IHDSNode row = images.get(k);
					String thisid = row.getFirstValue("ID").toString();
					if(thisid.equals(name))
					{
						thisIndex = k;
						break;
					}
				}
			}
			
			//prev
			if(thisIndex>0)
			{
				b.pushNode("a");

				Utils.addXRLResolveInline(b,"href","meta:photonk:viewer","source",source,"path",path,"name",images.get(thisIndex-1).getFirstValue("ID").toString());
									
					b.pushNode("img");
			
					b.addNode("@src","meta:photonk:img:prevEnabled");
					b.addNode("@xrl:resolve","src");
					
					b.popNode();
		
				b.popNode();
			}
			else
			{
					b.pushNode("img");
			
					b.addNode("@src","meta:photonk:img:prevDisabled");
					b.addNode("@xrl:resolve","src");
					
					b.popNode();
			}
			
			//next
			if(thisIndex<imageCount-1)
			{
				b.pushNode("a");

				Utils.addXRLResolveInline(b,"href","meta:photonk:viewer","source",source,"path",path,"name",images.get(thisIndex+1).getFirstValue("ID").toString());
									
					b.pushNode("img");

					b.addNode("@src","meta:photonk:img:nextEnabled");
					b.addNode("@xrl:resolve","src");
					
					b.popNode();
		
				b.popNode();
			}
			else
			{
					b.pushNode("img");

					b.addNode("@src","meta:photonk:img:nextDisabled");
					b.addNode("@xrl:resolve","src");
					
					b.popNode();
			}

		    
			if(source.equals("set") && path.length()>1)
			{
				// For a set path such as "/42/x", the set id is the text between the first two
				// slashes, giving "42".
				int j = path.indexOf('/',1);
				String setId = path.substring(1,j);
				
				b.pushNode("span");
					b.addNode("@style","padding-left: 2em;");

				b.pushNode("a");
					b.addNode("@href","/photonk/setfeed/" + setId);				
					b.addNode("@title","subscribe to feed of latest images");
					
					b.pushNode("img");
						b.addNode("@src","/photonk/pub/feed.gif");
			}
			
		b.popNode(); //div
				
		aHelper.createResponseFrom(b.getRoot());		
	}
}
