package org.teldafen.photonk.datalayer;

import org.netkernel.layer0.nkf.INKFRequest;
import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.nkf.INKFResponse;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.layer0.representation.impl.HDSBuilder;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;

public class SetAccessor extends StandardAccessorImpl {

	private static final int PAGE_SIZE = 24;
	private static final long HOUR = 3600000;

	public void onSource(INKFRequestContext aHelper) throws Exception {
		
		String path = aHelper.getThisRequest().getArgumentValue("path");
		String username = aHelper.getThisRequest().getArgumentValue("username");
						
		IHDSNode root;
		if ((path.length()>1) && (path.indexOf('/',1)>1)) {
			
			// path is of the form /setid/page/, where page is optional
			int i = path.indexOf('/', 1);
			// the set id goes into SQL, so only accept a number
			String id = String.valueOf(Long.parseLong(path.substring(1,i)));
					
			int page;
			if (i==(path.length()-1)) {
				// no page given. Default to 0
				page = 0;
			}
			else {
				page = Integer.parseInt(path.substring(i+1, path.length()-1));
			}
			
			// fetch set data (we only need the query)
			String query = String.format("SELECT * FROM SETS WHERE ID=%s;", id);
			IHDSNode setRow  = Utils.wrappedQuery(query, aHelper);
			String setQuery = (String)setRow.getFirstValue("/resultset/row/QUERY");

			// ask the database for the record count of this query
			query = String.format("SELECT COUNT(ID) FROM IMAGES WHERE ID IN (%s);",setQuery);
			long count  = (Long)Utils.wrappedQuery(query, aHelper).getFirstValue("/resultset/row/*");
			
			// ask the database for this page's records
			query = String.format(
					"SELECT IMAGES.*,FOLDERS.PATH FROM IMAGES RIGHT JOIN (%s) AS T " +
					"ON IMAGES.ID=T.ID JOIN FOLDERS ON FOLDERS.ID=IMAGES.FOLDER LIMIT %s OFFSET %s;", 
					setQuery,PAGE_SIZE,PAGE_SIZE*page);
			IHDSNode imageRows = Utils.wrappedQuery(query, aHelper);
			
			// build output structure
			HDSBuilder b = new HDSBuilder();
			b.pushNode("folder");
				b.pushNode("details");
				b.pushNode("path");
				b.addNode("row", "Sets");
				b.addNode("row", setRow.getFirstValue("/resultset/row/NAME"));
				b.addNode("row","page "+(page+1));
				b.popNode();
				b.popNode();
				b.pushNode("images");					
					for(IHDSNode image:imageRows.getNodes("/resultset/row"))
						b.importNode(image);
				b.popNode();
				b.pushNode("folders");
					int pageCount = ((int)(count-1)/PAGE_SIZE) + 1;
					for (int j=0;j < pageCount;j++) {
						b.pushNode("row");
						b.addNode("PATH", "/"+id+"/"+j+"/");
						b.addNode("NAME", "page "+(j+1));
						b.popNode();
					}
					doSetFolders(b, aHelper, username, id);// set folders go last in the list
				b.popNode();
			b.popNode();
			
			root = b.getRoot();
		}
		else if (path.equals("/")) {
			// root level is different - list all sets in all dirs
			HDSBuilder b = new HDSBuilder();
			b.pushNode("folder");
				b.pushNode("details");
				b.popNode();
				b.pushNode("images");
				b.popNode();
				b.pushNode("folders");
					doSetFolders(b,aHelper,username,"-1");
				b.popNode();
			b.popNode();
			
			root = b.getRoot();
		}
		else
			// TODO what about some other special cases for root level browsing??
			root = null;
		
		INKFRequest gtReq = aHelper.createRequest("active:attachGoldenThread");
		gtReq.addArgument("id", "photonk:sets"); /* bound to sets */
		gtReq.addArgument("id", "photonk:images"); /* bound to images */
		gtReq.addArgument("id", "photonk:users"); /* bound to membership */
		aHelper.issueRequest(gtReq);
		INKFResponse r = aHelper.createResponseFrom(root);
		// expiry type 4: expires at the given absolute time
		r.setExpiry(4, System.currentTimeMillis()+HOUR);
	}

	/**
	 * takes a parent id, and adds all sets with that parent to the builder.
	 * if parent id is -1 the filesystem entry is added first, and each set
	 * carries info wrt the user which indicates whether or not the user has
	 * access to it. sets the user is not explicitly allowed to view are
	 * listed as locked. a set matched by id that the user may not view
	 * raises a security exception.
	 */
	private void doSetFolders(HDSBuilder aBuilder, INKFRequestContext aContext, String aUsername,String aParent) throws Exception {
		// the user name goes into SQL string literals, so escape quotes
		String username = String.valueOf(aUsername).replace("'", "''");
		// add the filesystem dir first (yuk)
		if (aParent.equals("-1")) {
			aBuilder.pushNode("row");
			aBuilder.addNode("NAME","filesystem");
			aBuilder.addNode("PATH", "/");
			aBuilder.addNode("SOURCE","filesystem");
			aBuilder.addNode("CLASS","set");
			String query = String.format("SELECT TYPE FROM USERS WHERE USERNAME='%s' AND TYPE>=1;",username);
			boolean locked=Utils.wrappedQuery(query, aContext).getNodes("/resultset/row").size()==0;
			aBuilder.addNode("LOCKED",locked);
			aBuilder.popNode();
		}
		// join the sets table with setuser to see which sets the current
		// user can see
		String query = String.format("SELECT SETS.*, SETUSER.USERNAME FROM (SETS LEFT JOIN SETUSER ON SETS.ID=SETUSER.SET AND SETUSER.USERNAME='%s') WHERE ((ENABLED=1 AND SETS.PARENT=%s) OR SETS.ID=%s) ORDER BY ID DESC;",username,aParent,aParent);
		IHDSNode sets = Utils.wrappedQuery(query,aContext);
		// output the folders first
		for(IHDSNode set:sets.getNodes("/resultset/row")) {
			// find out parent
			String parent = set.getFirstValue("PARENT").toString();
			// is this thing valid?
			if (parent.equals(aParent)) {
				String name = (String)set.getFirstValue("NAME");
				String desc = (String)set.getFirstValue("DESC");
				// locked if the user has no entry for this set
				boolean locked = set.getFirstValue("USERNAME")==null;
				String id = set.getFirstValue("ID").toString();
				// output folder
				aBuilder.pushNode("row");
				aBuilder.addNode("PATH", "/"+id+"/");
				aBuilder.addNode("NAME", name);
				aBuilder.addNode("DESC", desc);
				aBuilder.addNode("LOCKED", locked);
				Object icon = set.getFirstValue("ICON");
				if (icon!=null)
					aBuilder.addNode("IMAGE",icon);
				aBuilder.addNode("CLASS","set");
				aBuilder.popNode();
			}
			else {
				// quick hack for files. basically if user is not allowed to access
				// the file, deny access.
				// TODO not fool proof, what if a file exists in a disallowed set?
				boolean locked = set.getFirstValue("USERNAME")==null;
				if (locked) 
					throw aContext.createFormattedException("EX_SECURITY", null, null, null);
			}
		
		}
	}
	
}
