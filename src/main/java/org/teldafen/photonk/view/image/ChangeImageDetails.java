/*
 * Handles the admin form post that edits one image, and optionally its folder, and then redirects
 * the browser. It checks the session for admin status and reads the HTTP parameters. It rewrites
 * the image's name and description and replaces its tag rows in one SQL batch. It asks for the
 * image and folder to be reindexed, cuts the photonk:images golden thread and then redirects.
 * parseTags turns the space-separated tag field into a list, and sqlEscape guards every value
 * placed in the SQL text.
 */
package org.teldafen.photonk.view.image;

import java.util.ArrayList;
import java.util.List;

import org.netkernel.layer0.nkf.INKFRequest;
import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.nkf.NKFException;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.layer0.representation.impl.HDSBuilder;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;
import org.teldafen.photonk.datalayer.Utils;

public class ChangeImageDetails extends StandardAccessorImpl
{
	private enum State { READY, REGULAR, QUOTED };
	
	/**
	 * Splits a tag string with a three-state scanner, where quotes keep spaces inside a tag. For
	 * example, a "b c" d gives [a, b c, d]. The input must not be null, and an empty or all-space
	 * string gives an empty list.
	 */
	private static List<String> parseTags(String aTags)
	{		
		ArrayList<String> result = new ArrayList<String>();
		char[] chars = aTags.toCharArray();
		
		int j = -1;
		State s = State.READY;
		for(int i=0; i<chars.length; i++)
		{
			char c = chars[i];
			if(s==State.READY)
			{
				// The else below belongs to the inner if, so a space seen in READY state is
				// skipped and runs of spaces never produce empty tags.
				if(c!=' ')
				if(c=='\"')
				{
					s=State.QUOTED;
					// Starts the tag after the opening quote so the quote itself is not part of
					// the tag.
					j = i+1;
				}
				else
				{
					s=State.REGULAR;
					j = i;
				}
			}
			else if(s==State.REGULAR)
			{
				// In REGULAR state only a space ends a tag, so a quote inside an unquoted word
				// stays in the tag.
				if(c==' ')
				{
					String tag = aTags.substring(j, i);
					result.add(tag);
					s = State.READY;
				}
			}
			else if(s==State.QUOTED)
			{
				if(c=='\"')
				{
					String tag = aTags.substring(j, i);
					result.add(tag);
					s = State.READY;
				}
			}
		}
		
		// A tag still open at the end of the input is kept to the end of the string, including a
		// quoted tag with no closing quote.
		if(s!= State.READY)
		{
			String tag = aTags.substring(j);
			result.add(tag);
		}
		
		return result;
	}
	
	//double single quotes so a value can't break out of its SQL string literal
	private static String sqlEscape(String aValue)
	{
		return aValue==null ? null : aValue.replace("'","''");
	}
		
	@Override
	public void onSource(INKFRequestContext aHelper) throws Exception
	{		
		//get logged in status
		IHDSNode loginStatus = (IHDSNode)aHelper.source("session:loginStatus",IHDSNode.class);
		
		//error if not logged in as admin
		if(!Utils.isAdmin(loginStatus))
		{
			throw new NKFException("SecurityException");
		}
		
		//get parameters
		IHDSNode params = (IHDSNode)aHelper.source("httpRequest:/params",IHDSNode.class);
		
		String title = (String)params.getFirstValue("title");
		String desc  = (String)params.getFirstValue("desc");
		String id    = (String)params.getFirstValue("id");
		String tags  = (String)params.getFirstValue("tags");
		
		// The id is quoted and escaped like the text fields, so it is compared as a string
		// literal.
		String update = String.format("UPDATE IMAGES SET NAME='%s', DESC='%s' WHERE ID='%s';",sqlEscape(title),sqlEscape(desc),sqlEscape(id));
		INKFRequest req = aHelper.createRequest("active:sqlUpdate");
		req.addArgumentByValue("operand",update);
		aHelper.issueRequest(req);

		//update tags
		List<String> tagItems = parseTags(tags);

		HDSBuilder b = new HDSBuilder();
		// The DELETE must come first in the batch, so that the INSERTs that follow leave exactly
		// the parsed tags and no stale rows; a duplicate tag in the input is inserted twice.
		b.pushNode("batch");
		
		//first remove all existing tags for this image
		b.addNode("sql",String.format("DELETE FROM TAGS WHERE IMAGE='%s';",sqlEscape(id)));
		//then add them all back again
		for(String tag: tagItems)
		{
			b.addNode("sql",String.format("INSERT INTO TAGS VALUES('%s', '%s');",sqlEscape(id),sqlEscape(tag)));
		}
		
		b.popNode();		
		req = aHelper.createRequest("active:sqlBatch");
		req.addArgumentByValue("operand",b.getRoot());
		aHelper.issueRequest(req);

		//reindex image
		req = aHelper.createRequest("active:photonkIndexImage");
		req.addArgumentByValue("operand",id);
		aHelper.issueRequest(req);
		
		//update folder details		
		String folderId = (String)params.getFirstValue("folder-id");
		String folderTitle = (String)params.getFirstValue("folder-title");
		String folderDesc = (String)params.getFirstValue("folder-desc");
		
		// The folder fields are optional; without folder-id the folder title and description are
		// ignored.
		if(folderId!=null)
		{
			update = String.format("UPDATE FOLDERS SET NAME='%s', DESC='%s' WHERE ID='%s';",sqlEscape(folderTitle),sqlEscape(folderDesc),sqlEscape(folderId));
			
			req = aHelper.createRequest("active:sqlUpdate");
			req.addArgumentByValue("operand",update);
			aHelper.issueRequest(req);
		
			//after updating folder, reindex
			req = aHelper.createRequest("active:photonkIndexFolder");
			req.addArgumentByValue("operand",folderId);
			aHelper.issueRequest(req);
		}
		
		// Cutting this golden thread invalidates cached representations attached to
		// photonk:images, so later reads see the edits.
		Utils.cutGoldenThread("photonk:images",aHelper);
	
		aHelper.sink("httpResponse:/redirect",params.getFirstValue("redirect"));
	}

}
