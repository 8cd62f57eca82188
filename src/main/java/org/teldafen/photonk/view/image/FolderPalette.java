/*
 * Renders a folder's subfolders as an XHTML grid of icon links for XRL to resolve. It fetches
 * folder rows from the folderData endpoint for the given source and path. It lays them out "width"
 * per table row, and each cell holds a clickable icon plus a label link. The label link gets a
 * lock image when the row is flagged LOCKED.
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

public class FolderPalette extends StandardAccessorImpl
{
	@Override
	public void onSource(INKFRequestContext aHelper) throws Exception
	{
		INKFRequestReadOnly thisReq = aHelper.getThisRequest();
	
		String path = thisReq.getArgumentValue("path");
		String source = thisReq.getArgumentValue("source");
		
		// The default is two columns; a supplied width must parse as a positive integer, because
		// the outer loop steps by it.
		int width = 2;
		if(thisReq.argumentExists("width"))
		{
			width = Integer.parseInt(thisReq.getArgumentValue("width"));
		}
		
		HDSBuilder b = new HDSBuilder();
		
		b.pushNode("div");
		
		b.addNode("@class","folderpal");
		b.addNode("@xmlns:xrl","http://netkernel.org/xrl");
		
		INKFRequest req = aHelper.createRequestToEndpoint("folderData");
		req.addArgument("source",source);
		req.addArgument("path",path);
		req.setRepresentationClass(IHDSNode.class);

		IHDSNode folderData = (IHDSNode)aHelper.issueRequest(req);
				
		IHDSNodeList folders = folderData.getNodes("/folder/folders/row");
		int folderCount = folders.size();

		
		// No table is emitted at all when the folder has no subfolders, leaving an empty div.
		if(folderCount>0)
		{
			b.pushNode("table");
			
			// Each pass emits one tr of exactly width cells. For example, 5 folders at width 2
			// give rows starting at 0, 2 and 4, and the last row holds folder 4 and one empty td,
			// keeping the table rectangular.
			for(int i=0; i<folderCount; i+=width)		
			{
				b.pushNode("tr");
				
				for(int j=0; j<width; j++)
				{
					b.pushNode("td");
					
					int k = i+j;
					if(k<folderCount)
					{
						b.pushNode("div");
						
							// A row may carry its own CSS class; otherwise the default folderIcon
							// class is used.
							Object cssClass = folders.get(k).getFirstValue("CLASS");
							if(cssClass!=null)
							{
							b.addNode("@class",cssClass.toString());
							}
							else
							{
							b.addNode("@class","folderIcon");
							}
														
							String fpath = (String)folders.get(k).getFirstValue("PATH");
							String fname = (String)folders.get(k).getFirstValue("NAME");
							String desc  = (String)folders.get(k).getFirstValue("DESC");
							// A per-row SOURCE lets a subfolder link into a different source;
							// otherwise the links keep the palette's own source.
							String sourceOverride = (String)folders.get(k).getFirstValue("SOURCE");
							Boolean locked = (Boolean)folders.get(k).getFirstValue("LOCKED");
						
							if(locked==null)
							{
								locked = false;
							}
							
							if(sourceOverride==null)
							{
								sourceOverride = source;
							}
							
							b.pushNode("a");
		
							Utils.addXRLResolveInline(b,"href","meta:photonk:viewer","source",sourceOverride,"path",fpath);
		
								b.pushNode("img");
								b.addNode("@title",desc);
								
								//try to resolve icon
								Object icon=folders.get(k).getFirstValue("IMAGE");
								// A row without an IMAGE id shows the generic folder icon, and
								// otherwise the thumbnail of that image id.
								if(icon==null)
								{
									//icon not set so use default folder image
									Utils.addXRLResolveInline(b,"src","meta:photonk:img:folder");
								}
								else
								{
									//icon is set so show thumbnail
									Utils.addXRLResolveInline(b,"src","meta:photonk:imageById","image-type","thumb","id",icon.toString());	
								}		
								
								b.popNode();
							
							b.popNode();
				
						// This pop closes the icon div, so the label div below is a sibling inside
						// the same td.
						b.popNode();					
						
						b.pushNode("div");
						
						b.addNode("@class","folderLabel");
						
							b.pushNode("a",fname);
							
							Utils.addXRLResolveInline(b,"href","meta:photonk:viewer","source",sourceOverride,"path",fpath);
							
							// The lock icon sits inside the label link, after its text.
							if(locked!=null && locked)
							{
								b.pushNode("img");
								
								Utils.addXRLResolveInline(b,"src","meta:photonk:img:locked");
								
								b.popNode();
							}						
							b.popNode();
								
						b.popNode();		
						
					}
								
					// The td is popped whether or not it was filled, which balances the push made
					// for the empty cells too.
					b.popNode();
	
				}
				b.popNode();		
				
			}
	
			b.popNode();	
		}
		
		b.popNode();
		
		aHelper.createResponseFrom(b.getRoot());
	}
}
