/*
 * Renders the images of a folder as a three-column XHTML table of thumbnail links for XRL to
 * resolve. It fetches the folder's image rows from the folderData endpoint. Each cell links to the
 * viewer with the image ID as its name argument and shows that image's thumbnail.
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

public class ImagePalette extends StandardAccessorImpl
{
	@Override
	public void onSource(INKFRequestContext aHelper) throws Exception
	{
		INKFRequestReadOnly thisReq = aHelper.getThisRequest();
	
		String path = thisReq.getArgumentValue("path");
		String source = thisReq.getArgumentValue("source");
		
		HDSBuilder b = new HDSBuilder();
		
		b.pushNode("div");
		
		b.addNode("@class","imgpal");
		b.addNode("@xmlns:xrl","http://netkernel.org/xrl");
		
		INKFRequest req = aHelper.createRequestToEndpoint("folderData");
		req.addArgument("source",source);
		req.addArgument("path",path);
		req.setRepresentationClass(IHDSNode.class);
			
		IHDSNode folderData = (IHDSNode)aHelper.issueRequest(req);
				
		IHDSNodeList images = folderData.getNodes("/folder/images/row");
		int imageCount = images.size();
	
		// The column count is fixed here. For example, 7 images give 3 rows, and the last row has
		// 1 filled cell and 2 empty ones.
		int width = 3;
		
		b.pushNode("table");
		
		for(int i=0; i<imageCount; i+=width)		
		{
			b.pushNode("tr");
			
			for(int j=0; j<width; j++)
			{
				b.pushNode("td");
				
				int k = i+j;
				if(k<imageCount)
				{
					String name     = (String)images.get(k).getFirstValue("NAME");
					String id       = images.get(k).getFirstValue("ID").toString();
				    
					b.pushNode("a");

					Utils.addXRLResolveInline(b,"href","meta:photonk:viewer","source",source,"path",path,"name",id);

						// The title is added to the a element, before the img is pushed.
						b.addNode("@title",name);
						b.pushNode("img");
						Utils.addXRLResolveInline(b,"src","meta:photonk:imageById","image-type","thumb","id",id);
						b.popNode();
					
					b.popNode();
				}
				
				b.popNode();

			}
			
			b.popNode();		
			
		}

		// The table is closed and emitted even when the folder has no images.
		b.popNode();
		
		b.popNode();
		
		aHelper.createResponseFrom(b.getRoot());
	}
	
}
