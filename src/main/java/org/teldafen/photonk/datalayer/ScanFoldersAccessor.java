/*
 * Rescans the photo folder tree on disk and refreshes the database for folders that are new or
 * have changed. When n is "scan", it re-issues itself to photonk:scan with n set to "scan-nodep",
 * marking the request to forget dependencies, and returns that response unchanged. Otherwise it
 * reads the base directory from config and walks it with recurseScan, which looks each folder up
 * in FOLDERS by relative PATH and passes unknown or newer folders to FolderAccessor.scanFolder. If
 * any folder was rescanned, it cuts the photonk:images golden thread, then redirects the browser
 * home.
 */
package org.teldafen.photonk.datalayer;

import java.io.File;
import java.io.FileFilter;
import java.sql.Timestamp;

import org.netkernel.layer0.nkf.INKFRequest;
import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.nkf.INKFResponseReadOnly;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;

public class ScanFoldersAccessor extends StandardAccessorImpl
	{

	public void onSource(INKFRequestContext aContext) throws Exception
		{		
		String n = aContext.getThisRequest().getArgumentValue("n");

		if (n.equals("scan"))
			{
			INKFRequest req = aContext.createRequestToEndpoint("photonk:scan");
			req.addArgument("n", "scan-nodep");
			req.setHeader("forget-dependencies", true); // no dependency
			INKFResponseReadOnly r = aContext.issueRequestForResponse(req);
			aContext.createResponseFrom(r);
			}
		else
			{
			// fetch base root
			IHDSNode config = (IHDSNode)aContext.source("res:/etc/photonkConfig.xml", IHDSNode.class);
			String base = (String)config.getFirstValue("/config/base");
			
			File folderFile = new File(base);
			boolean dirty = recurseScan(aContext, folderFile, "/");
			if (dirty)
				{
				// cut golden thread on images so other caches know they need to update
				Utils.cutGoldenThread("photonk:images", aContext);
				}
			
			// redirect the browser to the home page
			INKFRequest req = aContext.createRequestToEndpoint("photonk:home");
			aContext.sink("httpResponse:/redirect", req.getIdentifier());
			
			// dummy response
			aContext.createResponseFrom("<div/>");
			}
		}
	
	private boolean recurseScan(INKFRequestContext aContext, File aFolder, String aFolderName) throws Exception
		{
		boolean dirty = false;
		
		// read from disk to see if regeneration necessary
		long folderModTime = aFolder.lastModified();
						
		// Paths are relative to the base, starting at "/" and ending in "/", and single quotes are
		// doubled for the SQL literal.
		String query = String.format("SELECT ID, MODIFYTIME FROM FOLDERS WHERE PATH='%s';", aFolderName.replace("'", "''"));
		IHDSNode result = Utils.wrappedQuery(query, aContext);
		
		boolean scanFolder;
		IHDSNode row = result.getFirstNode("/resultset/row");
		if (row!=null)
			{
			long dataModTime = ((Timestamp)row.getFirstValue("MODIFYTIME")).getTime();
			// Equal times skip the folder; it is rescanned only when the disk time is strictly
			// newer than the stored one.
			scanFolder = dataModTime < folderModTime;
			}
		else
			{
			scanFolder = true;
			}
			
		if (scanFolder)
			{
			dirty = true;
			// row is null for a folder the database doesn't know yet.
			FolderAccessor.scanFolder(aFolder, aFolderName, row, aContext, false);
			}
		
		// recurse into subfolders
		File[] folderFiles = aFolder.listFiles(new FileFilter() {
			public boolean accept(File aFile)
				{
				return aFile.isDirectory();
				}});
		// null when the folder can't be listed (unreadable, or removed meanwhile)
		if (folderFiles == null)
			{
			return dirty;
			}

		for (File folderFile : folderFiles)
			{
			String folderName = aFolderName + folderFile.getName() + "/";
			// Subfolders are always visited, even when this folder was not rescanned, and |=
			// carries any change up to the caller.
			dirty |= recurseScan(aContext, folderFile, folderName);
			}
		
		return dirty;
		}
	}
