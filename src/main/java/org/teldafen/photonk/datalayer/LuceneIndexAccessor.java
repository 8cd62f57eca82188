/*
 * Keeps a full-text index of images and folders in step with the database and answers searches
 * against it. onSource dispatches on activeType. The four index variants call onIndex, which
 * builds one document keyed "I" or "F" plus the row id from the current IMAGES or FOLDERS row (and
 * TAGS for images), then either deletes and re-adds it or, in batch mode, returns it. onSearch
 * runs a text search, splits hit ids by prefix and reloads the matching rows from the database.
 * onConfig supplies the index directory and analyzer that each index, delete and search request
 * names through active:photonkSearchConfig.
 */
package org.teldafen.photonk.datalayer;

import java.util.LinkedHashSet;
import java.util.Set;

import org.netkernel.container.config.IConfiguration;
import org.netkernel.layer0.boot.BootUtils;
import org.netkernel.layer0.nkf.INKFRequest;
import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.nkf.INKFResponse;
import org.netkernel.layer0.nkf.NKFException;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.layer0.representation.IHDSNodeList;
import org.netkernel.layer0.representation.impl.HDSBuilder;
import org.netkernel.layer0.representation.impl.HDSPredicateFactory;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;

public class LuceneIndexAccessor extends StandardAccessorImpl
	{	
	public LuceneIndexAccessor()
		{
		super();
		// No instance fields are kept; all work goes through the per-request context, so
		// concurrent calls share nothing here.
		declareThreadSafe();
		declareVerboseUnhandledExceptions(true);
		}

	public void onSource(INKFRequestContext aContext) throws Exception
		{
		// A value that matches none of the branches falls through, and no response is created
		// here.
		String key = aContext.getThisRequest().getArgumentValue("activeType");
		if (key.equals("photonkIndexImage"))
			{
			// aImage picks the IMAGES or FOLDERS table; aAct chooses between updating the index
			// now (true) and returning the document for a batch (false).
			onIndex(aContext, true, true);
			}
		else if (key.equals("photonkIndexFolder"))
			{
			onIndex(aContext, false, true);
			}
		else if (key.equals("photonkIndexImageBatch"))
			{
			onIndex(aContext, true, false);
			}
		else if (key.equals("photonkIndexFolderBatch"))
			{
			onIndex(aContext, false, false);
			}
		else if (key.equals("photonkSearch"))
			{
			onSearch(aContext);
			}
		else if (key.equals("photonkSearchConfig"))
			{
			onConfig(aContext);
			}
		}
	
	private void ensureIndex(INKFRequestContext aContext) throws Exception
		{
		}
	
	public void onIndex(INKFRequestContext aContext, boolean aImage, boolean aAct) throws Exception
		{
		String id = (String)aContext.source("arg:operand", String.class);
		// This throws on a non-numeric operand, and only the parsed number is formatted into the
		// SQL below with %d.
		long numericId = Long.parseLong(id);
		// Image 48 becomes "I48" and folder 7 becomes "F7". The same key is used for the delete
		// and for the stored id field that onSearch later splits.
		String indexId = (aImage?"I":"F") + id;
		
		if (aAct)
			{
			// clean out any copies still in index
			INKFRequest req = aContext.createRequest("active:textIndexDelete");
			// The old entry is deleted first so that re-indexing replaces it instead of adding a
			// duplicate. This happens even if the row turns out to be gone, which is how deleted
			// rows leave the index.
			req.addArgumentByValue("operand", "<field><name>id</name><value>" + indexId + "</value></field>");
			req.addArgument("config", "active:photonkSearchConfig");
			aContext.issueRequest(req);
			}
		
		HDSBuilder b = new HDSBuilder();
		
		b.pushNode("item");
		b.pushNode("field");
		// The id field is stored and not analyzed so that exact-match deletes work and hits carry
		// it back. The other fields are analyzed but not stored.
		b.addNode("@index", "NOT_ANALYZED");
		b.addNode("@store", "YES");
		b.addNode("name", "id");
		b.addNode("value", indexId);
		b.popNode();
		
		boolean found = false;
		
		if (aImage)
			{
			// check that entry still exists in DB
			String query = String.format("SELECT NAME,DESC FROM IMAGES WHERE ID=%d;", numericId);
			// A null row means the image no longer exists, so found stays false and only the id
			// field is built.
			IHDSNode row = Utils.wrappedQuery(query, aContext).getFirstNode("/resultset/row");
			
			if (row!=null)
				{
				found = true;
				
				// add fields to document
				b.pushNode("field");
				b.addNode("@index", "ANALYZED");
				b.addNode("@store", "NO");
				b.addNode("name", "name");
				// The name is split into words first, for example "NoticeBoard" becomes "Notice
				// Board", matching the splitting onSearch applies to plain queries.
				b.addNode("value", unCamelize((String)row.getFirstValue("NAME"))); // TODO, test: this might not work because ne may be tokened at add time
				b.popNode();
				b.pushNode("field");
				b.addNode("@index", "ANALYZED");
				b.addNode("@store", "NO");
				b.addNode("name", "desc");
				b.addNode("value", row.getFirstValue("DESC"));
				b.popNode();
				
				query = String.format("SELECT TAG FROM TAGS WHERE IMAGE=%d;", numericId);
				// All of the image's TAG values are joined into a single tag field value.
				Object[] tags = Utils.wrappedQuery(query, aContext).getValues("/resultset/row/TAG");
				b.pushNode("field");
				b.addNode("@index", "ANALYZED");
				b.addNode("@store", "NO");
				b.addNode("name", "tag");
				b.addNode("value", org.netkernel.layer0.util.Utils.arrayToString(tags, 256));
				b.popNode();
				}
			}
		else
			{
			// check that entry still exists in DB
			String query = String.format("SELECT NAME,DESC FROM FOLDERS WHERE ID=%d;", numericId);
			IHDSNode row = Utils.wrappedQuery(query, aContext).getFirstNode("/resultset/row");
			
			if (row!=null)
				{
				found = true;
				
				// add fields to document
				b.pushNode("field");
				b.addNode("@index", "ANALYZED");
				b.addNode("@store", "NO");
				b.addNode("name", "name");
				b.addNode("value", unCamelize((String)row.getFirstValue("NAME"))); // TODO, test: this might not work because ne may be tokened at add time
				b.popNode();
				b.pushNode("field");
				b.addNode("@index", "ANALYZED");
				b.addNode("@store", "NO");
				b.addNode("name", "desc");
				b.addNode("value", row.getFirstValue("DESC"));
				b.popNode();
				}
			}
		
		// When acting on a row that is missing, only the delete above has happened, so the entry
		// simply drops out of the index.
		if (aAct)
			{
			if (found)
				{
				// re-add to index
				INKFRequest req = aContext.createRequest("active:textIndex");
				req.addArgumentByValue("operand", b.getRoot());
				req.addArgument("config", "active:photonkSearchConfig");
				aContext.issueRequest(req);
				}
			}
		else
			{
			// batch mode, just return doc
			aContext.createResponseFrom(b.getRoot());
			}
		}
	
	public void onSearch(INKFRequestContext aContext) throws Exception
		{
		String query = (String)aContext.source("arg:operand", String.class);
		if (query==null) throw new NKFException("No Search Specification");
		
		// A query with no colon, or a colon as its first character, is treated as plain words; for
		// example "name:beach" passes through as a field query.
		if (query.indexOf(":")<=0)
			{
			// no operator, build default query with some boost on key fields
			query = unCamelize(query);
			// For example, "NoticeBoard" becomes "name:(Notice Board^4)  desc:(Notice Board^2)
			// tag:(Notice Board)".
			query = "name:(" + query + "^4)  desc:(" + query + "^2) tag:(" + query + ")";
			}
		
		INKFRequest req = aContext.createRequest("active:textSearch");
		req.addArgument("config", "active:photonkSearchConfig");
		req.addArgumentByValue("operand", query);
		// The hits are asked for as an IHDSNode so that they can be walked by path below.
		req.setRepresentationClass(IHDSNode.class);
		IHDSNode hits = (IHDSNode)aContext.issueRequest(req);
		
		// 		the hits
		//		<hits> <hit> <score>1.2344</score>  <field> <name>foo</name> <value>bar</value> </field>  </hit> </hits>
		
		Set<String> images = new LinkedHashSet<String>();
		StringBuilder iids = new StringBuilder();
		Set<String> folders = new LinkedHashSet<String>();
		StringBuilder fids = new StringBuilder();
		
		for (IHDSNode hit : hits.getNodes("/hits/hit"))
			{
			IHDSNodeList fields = hit.getNodes("field");
			String id = (String)fields.filter(HDSPredicateFactory.namedChildStringEquals("name", "id")).getFirstValue("value");
			// The first character is the type and the rest is the numeric id, so "I48" gives type
			// "I" and id "48". Any prefix other than "F" is handled as an image.
			String type = id.substring(0, 1);
			id = id.substring(1);
			if ("F".equals(type))
				{
				if (!folders.contains(id))
					{
					folders.add(id);
					if (fids.length()>0) fids.append(", ");
					fids.append(id);
					}
				}
			else
				{
				if (!images.contains(id))
					{
					images.add(id);
					if (iids.length()>0) iids.append(", ");
					iids.append(id);
					}
				}
			}
		
		String sql;
		// The join to FOLDERS gives each image row its folder's PATH.
		sql = String.format("SELECT *, FOLDERS.PATH FROM IMAGES, FOLDERS WHERE FOLDERS.ID=IMAGES.FOLDER AND IMAGES.ID IN (%s)", iids.toString());
		
		IHDSNodeList imageRows = Utils.wrappedQuery(sql, aContext).getNodes("/resultset/row");
		sql = String.format("SELECT * FROM FOLDERS WHERE ID IN (%s)", fids.toString());
		IHDSNodeList folderRows = Utils.wrappedQuery(sql, aContext).getNodes("/resultset/row");
		
		
		// The result has the shape <folder><images>rows</images><folders>rows</folders></folder>.
		HDSBuilder b = new HDSBuilder();
		b.pushNode("folder");
		
		b.pushNode("images");
	
		for (String id : images)
			{
			// Rows are picked by ID in hit order, so the output follows the order of the search
			// results, not the order of the SQL results. An id whose row is gone is printed and
			// skipped.
			IHDSNode row = imageRows.filter(HDSPredicateFactory.namedChildStringEquals("ID", id)).getFirstNode();
			if (row!=null)
				{
				b.importNode(row);
				}
			else
				{
				System.out.println("false image in index: " + id);
				}
			}
		
		b.popNode();
		b.pushNode("folders");
		
		for (String id : folders)
			{
			IHDSNode row = folderRows.filter(HDSPredicateFactory.namedChildStringEquals("ID", id)).getFirstNode();
			if (row!=null)
				{
				// Folder rows are copied into a fresh row with SOURCE set to "filesystem"; image
				// rows are imported as they are.
				b.pushNode("row");
				b.importChildren(row);
				b.addNode("SOURCE", "filesystem");
				b.popNode();
				}
			else
				{
				System.out.println("false folder in index: " + id);
				}
			}
		
		b.popNode();
		INKFResponse resp = aContext.createResponseFrom(b.getRoot());
		resp.setMimeType("text/xml");
		}
	
	public void onConfig(INKFRequestContext aContext) throws Exception
		{
		// hardwire NK to full text search on main kernel
		IConfiguration config = aContext.getKernelContext().getKernel().getConfiguration();
		String base = BootUtils.getInstallPath(config);
		// The index lives under the kernel install path; for example, a base of "/opt/nk" gives
		// "/opt/nk/searchIndex/photonk/".
		String searchDir = base + "/searchIndex/photonk/";
		
		HDSBuilder b = new HDSBuilder();
	 	b.pushNode("config");
	 	b.addNode("directory", searchDir);
	  	// Indexing and searching both name this config, so the same stemming analyzer handles
	  	// documents and queries.
	  	b.addNode("analyzerClass", "org.netkernel.text.search.endpoint.PorterStemmingAnalyzer");
		b.popNode();
		
		aContext.createResponseFrom(b.getRoot());
		}
	
	/**
	 * Inserts a space before an uppercase letter that follows a non-uppercase one, at each change
	 * between digit and non-digit, and before the last capital of an uppercase run when a
	 * lowercase letter follows it. An empty input gives an empty result.
	 */
	public static String unCamelize(String aInput)
	{
		StringBuilder result = new StringBuilder();
		boolean lastUpper = false;
		boolean lastDigit = false;
		for (int i = 0; i < aInput.length(); i++) {
			char c = aInput.charAt(i);
			boolean upper = Character.isUpperCase(c);
			boolean digit = Character.isDigit(c);
			if (0 < i) {
				if ((upper && !lastUpper) || (digit != lastDigit)) {
					result.append(" ");
				}
				// This splits an acronym from the next word, so in "USACalifornia" the space goes
				// before the C, giving "USA California".
				if (lastUpper && upper && i < aInput.length() - 1 && Character.isLowerCase(aInput.charAt(i + 1))) {
					result.append(" ");
				}
			}
			result.append(c);
			lastUpper = upper;
			lastDigit = digit;
		}
		return result.toString();
	}
	
	public static void main(String[] args)
		{
		// This prints "Test Stuff USA California 2040 Example Labs Sam 2".
		String s = "TestStuffUSACalifornia2040ExampleLabsSam2";
		
		String r = unCamelize(s);
		System.out.println(r);
		}
		
/* Sample response from search engine
<hit>
  <score>0.32534143</score>
  <field>
    <name>id</name>
    <value>I48</value>
  </field>
  <field>
    <name>name</name>
    <value>NoticeBoard</value>
  </field>
  <field>
    <name>desc</name>
    <value>Hello</value>
  </field>
</hit>
 */
	
	}
