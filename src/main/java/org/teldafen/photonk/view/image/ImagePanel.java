/*
 * Builds the detail panel for one image of a folder and renders it through styleImagePanel.xsl. It
 * looks the image up by id among the folder's rows, falling back to the first row. It publishes
 * the title to scratch:title and fetches the image metadata. It then appends derived fields to a
 * rebuilt copy of the row before the XSLT step. Admins also get an editable tag string and, for
 * filesystem folders, the folder's name and description for editing.
 */
package org.teldafen.photonk.view.image;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.netkernel.layer0.nkf.INKFRequest;
import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.nkf.INKFRequestReadOnly;
import org.netkernel.layer0.nkf.INKFResponseReadOnly;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.layer0.representation.IHDSNodeList;
import org.netkernel.layer0.representation.impl.HDSBuilder;
import org.netkernel.layer0.representation.impl.HDSPredicateFactory;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;
import org.teldafen.photonk.datalayer.Utils;

public class ImagePanel extends StandardAccessorImpl
{
	/**
	 * SimpleDateFormat keeps internal state and this instance is shared by all requests, so every
	 * use is synchronized on it.
	 */
	private final static DateFormat	sTakenFormat			= new SimpleDateFormat( "h:mma,  EEEE d MMMM yyyy" );
	
	@Override
	public void onSource(INKFRequestContext aContext) throws Exception
	{
		INKFRequestReadOnly thisReq = aContext.getThisRequest();
	
		String path = thisReq.getArgumentValue("path");
		String imageId = thisReq.getArgumentValue("name");
		String source = thisReq.getArgumentValue("source");
		
		INKFRequest req = aContext.createRequestToEndpoint("folderData");
		req.addArgument("source",source);
		req.addArgument("path",path);
		req.setRepresentationClass(IHDSNode.class);
		
		IHDSNode folderData = (IHDSNode)aContext.issueRequest(req);
		
		IHDSNode loginStatus = (IHDSNode)aContext.source("session:loginStatus",IHDSNode.class);
		
		boolean isAdmin = Utils.isAdmin(loginStatus);
		
		IHDSNode metadata = null;
		
		IHDSNodeList images = folderData.getNodes("/folder/images/row");
		
		//image is selected by its id, but if this isn't known, select first in folder
		IHDSNode image = images.filter(HDSPredicateFactory.namedChildStringEquals("ID",imageId)).getFirstNode();
				
		if(image==null)
		{
			//image id not found in images - select the first row
			image = images.getFirstNode();
		}
		
		// When the folder has no images at all, image stays null, so the XSLT gets a null operand
		// and no metadata argument.
		if(image!=null)
		{
			//update the title.
			String title = (String)image.getFirstValue("NAME");
							
			//imageId now the actual image id
			imageId = image.getFirstValue("ID").toString();
			
			//extract folder id
			String folderId = image.getFirstValue("FOLDER").toString();

			// The title is sunk to scratch:title before the panel is rendered.
			aContext.sink("scratch:title",title);
			
			INKFRequest metaReq = aContext.createRequest("active:imageMetadata");
			metaReq.addArgument("id",imageId);
			metaReq.setRepresentationClass(IHDSNode.class);
			metadata = (IHDSNode)aContext.issueRequest(metaReq);

			// The row is imported into an HDSBuilder so new child nodes can be appended to it, and
			// image is repointed at the builder's root.
			HDSBuilder b = new HDSBuilder();
			b.importNode(image);
			image = b.getRoot();
			
			//add a human readable form of the creation time
			Date takenDate = (Date)image.getFirstValue("/row/CREATETIME");
			String takenString;
			synchronized(sTakenFormat)
			{
				takenString = sTakenFormat.format(takenDate);
			}

			// Placing the cursor on the row element makes the added nodes siblings of the row's
			// own fields.
			b.setCursor(image.getFirstNode("/row"));
			b.addNode("CREATETIME-HUMAN",takenString);

			if(isAdmin)
			{
				//build editable tag list from the tags in metadata
				StringBuilder tagList = new StringBuilder(128);
				// Produces the same format that ChangeImageDetails.parseTags reads back. For
				// example, the tags sea and blue sky give sea "blue sky" with a trailing space,
				// which parses to [sea, blue sky].
				for(IHDSNode dataNode: metadata.getNodes("/tags/row"))
				{
					String tag = (String)dataNode.getFirstValue("TAG");
					if(tag.indexOf(' ')<0)
					{
						tagList.append(tag);
					}
					else
					{
						//put tag in quotes in order to keep it unfragmented.
						tagList.append('\"');
						tagList.append(tag);
						tagList.append('\"');
					}
					tagList.append(' ');
				}

				b.addNode("TAGS-EDIT",tagList.toString());
				
				// The folder fields are added only for filesystem sources; folderId is inserted
				// into the SQL unquoted, so it is used as a numeric value.
				if(source.equals("filesystem"))
				{
					//get folder details if you are a poweruser and it is a filesystem folder
					String sql = String.format("SELECT * FROM FOLDERS WHERE ID=%s",folderId);
					
					IHDSNode r = Utils.wrappedQuery(sql,aContext);
				
					b.addNode("FOLDER-ID",folderId);
					b.addNode("FOLDER-NAME",r.getFirstValue("/resultset/row/NAME").toString());
					b.addNode("FOLDER-DESC",r.getFirstValue("/resultset/row/DESC").toString());
				}
			}
			
			image = b.getRoot();
		}			
		
		req = aContext.createRequest("active:xslt");
		req.addArgument("operator","res:/org/teldafen/photonk/view/image/styleImagePanel.xsl");
		req.addArgumentByValue("operand",image);
		// The admin flag is passed so the stylesheet can choose between the editable and the
		// read-only view.
		req.addArgumentByValue("admin",isAdmin);
		if(metadata!=null)
		{
			req.addArgumentByValue("metadata",metadata);
		}
		
		INKFResponseReadOnly resp = aContext.issueRequestForResponse(req);
		
		aContext.createResponseFrom(resp);
	}
}
