package org.teldafen.photonk.datalayer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.nkf.INKFResponseReadOnly;
import org.netkernel.layer0.nkf.NKFException;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.layer0.representation.IHDSNodeList;
import org.netkernel.layer0.representation.impl.HDSBuilder;
import org.netkernel.layer0.representation.impl.HDSPredicateFactory;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;

/**
 * Front end to all the data stored about the filesystem. 
 */
public class FolderAccessor extends StandardAccessorImpl
   {

   public void onSource(INKFRequestContext aHelper) throws Exception
      {
      String path = aHelper.getThisRequest().getArgumentValue ("path");
      IHDSNode config = (IHDSNode)aHelper.source ("res:/etc/photonkConfig.xml", IHDSNode.class);
        		
      IHDSNode folder = getFolderData (path, config, aHelper);
      INKFResponseReadOnly resp = aHelper.createResponseFrom (folder);
      // Responses carry the photonk:images golden thread. A rescan cuts it (see below), which
      // invalidates cached folder listings.
      resp = Utils.attachGoldenThread ("photonk:images", resp, aHelper);
      aHelper.createResponseFrom (resp);
      }

   /**
    * 
    * This method returns stored meta-data of a REAL folder for a given directory.
    * 
    * @param aFolderName : logical name of the folder
    * @param aConfig : photonk configuration holding the base path
    * @param aHelper : request context
    * @return the folder with its images and subfolders
    * @throws Exception
    */
   private IHDSNode getFolderData (String aFolderName, IHDSNode aConfig, INKFRequestContext aHelper)
      throws Exception
      {  
	  // Get path to the folder
	  String base = (String)aConfig.getFirstValue ("/config/base");
	  File folderFile = new File (base, aFolderName);

	  // Canonical paths resolve ".." and symbolic links, so a name that leaves base is rejected.
	  // This case reports only the requested name, while the missing-folder case below reports the
	  // absolute path.
	  if (!isInside (new File (base, ""), folderFile))
         throw new FileNotFoundException (aFolderName);

	  if (!folderFile.exists () || !folderFile.isDirectory ())
         throw new FileNotFoundException (folderFile.getAbsolutePath ());

      // On common filesystems a directory's time changes when entries are added, removed or
      // renamed, not when an existing file's content is edited.
      long folderModTime = folderFile.lastModified ();  
      
      /* get the data */
      String query = String.format("SELECT * FROM FOLDERS WHERE PATH='%s';", escapeSql(aFolderName));
      IHDSNode result = Utils.wrappedQuery(query, aHelper);
      
      // Both branches below assign folderId before it is used, so the 0 is never queried.
      Long folderId = 0L;
      IHDSNode row = result.getFirstNode("/resultset/row");

      /* is it necessary to scan the folder? */
      boolean scanFolder;
      if (row != null)
         {
         long dataModTime = ((Timestamp)row.getFirstValue("MODIFYTIME")).getTime ();
         folderId = (Long)row.getFirstValue ("ID");
         // A scan stores the current time as MODIFYTIME, so later requests skip the scan until the
         // directory changes again.
         scanFolder = (dataModTime < folderModTime);      
         }
      else
         scanFolder = true;
      
      /* if needed, perform a scan */      
      if (scanFolder)
         {
         // Give the row to the scanFolder to not query the DB twice.
         folderId = scanFolder (folderFile, aFolderName, row, aHelper,false);// non-recursive rescan
         Utils.cutGoldenThread ("photonk:images", aHelper);
         }

      /* build the return data */

      query = String.format("SELECT *,'%s' AS PATH FROM IMAGES WHERE FOLDER=%s ORDER BY CREATETIME ASC;", escapeSql(aFolderName), folderId.toString());
      IHDSNode images = Utils.wrappedQuery(query, aHelper);
      
      query = String.format("SELECT * FROM FOLDERS WHERE PARENT=%s ORDER BY CREATETIME ASC;", folderId.toString());
      IHDSNode folders = Utils.wrappedQuery(query,aHelper);
      
      /* build the HDS */
      HDSBuilder builder = new HDSBuilder();
      // Output shape: folder holding an empty details node, then images and folders. Each of the
      // last two receives the result rows through importChildren.
      builder.pushNode("folder");
             
      builder.pushNode("details");
      builder.popNode();
      builder.pushNode("images");
      builder.importChildren(images.getFirstNode("/resultset"));
      builder.popNode();      
      
      builder.pushNode ("folders");
      builder.importChildren(folders.getFirstNode ("/resultset"));
      builder.popNode();            
      
      builder.popNode();         
      return builder.getRoot();            
      }

   /**
    * Scan a folder's contents and update the database accordingly.
    * 
    * @param aFolderFile : the folder on disk
    * @param aFolderName : logical name of the folder
    * @param aPreviousFolderRow : stored row of the folder, or null if it isn't stored yet
    * @param aHelper : request context
    * @param aRecurse : whether to scan new subfolders too
    * @return the id of the folder
    * @throws Exception
    */
   public static long scanFolder(File aFolderFile, String aFolderName, IHDSNode aPreviousFolderRow, INKFRequestContext aHelper, boolean aRecurse)
      throws Exception
      {
	  /* check for any images in aFolder that are not in the database
        * meta-data and add them */
      aHelper.logFormatted(/*level*/2, "MSG_PHOTONK_SYNC", new Object[]{ aFolderName });
      
      // nowDate becomes the folder's MODIFYTIME. getFolderData compares that value with the
      // directory's time to decide on the next scan.
      String nowDate = Utils.formatSQLDate(System.currentTimeMillis());
      long createTime = Utils.recurseGetTimestamp(aFolderFile,false);
      
      if (createTime == Long.MAX_VALUE) // fake modify date for undated items to now
         createTime = System.currentTimeMillis();
      String createDate = Utils.formatSQLDate(createTime);
      
      Long folderId;
      
      // doesn't exist yet - we need to create it
      if (aPreviousFolderRow == null)
         {
         String parentFolderName = aFolderName;
         // Starting the search at length-2 skips the trailing slash. For example, "a/b/" finds
         // index 1 and gives parent "a/", while "a/" finds -1 and so has no parent.
         int lastSlash = parentFolderName.lastIndexOf('/', parentFolderName.length()-2);
         
         Long parentId;
         
         if (lastSlash >= 0)
            {
            parentFolderName = parentFolderName.substring(0, lastSlash+1);
            
            String query = String.format("SELECT ID FROM FOLDERS WHERE PATH='%s';", escapeSql(parentFolderName));	
            // The parent must already have a row, otherwise this throws. Folders therefore have to
            // be scanned top-down.
            parentId = (Long)Utils.wrappedQuery(query, aHelper).getFirstValue("/resultset/row/ID");
            if (parentId == null)
               throw new Exception("parent folder not scanned yet!");
            }
         else
            parentId = null;
         
         String parentIdString = parentId != null ? parentId.toString() : "NULL";

         /* we need to create a record for this new folder and then jump into it */
         IHDSNode node = Utils.wrappedQuery("SELECT NEXT VALUE FOR FOLDERSEQUENCE AS ID;", aHelper);
         // The id is drawn before the insert so it can also be passed to the text index and
         // returned.
         folderId = (Long)node.getFirstValue("/resultset/row/ID");
         
         // This is a positional insert, so the value order must match the FOLDERS column order.
         String update = String.format("INSERT INTO FOLDERS VALUES ( %s, %s, '%s', '%s', '', '%s', '%s' );", 
               folderId, parentIdString, escapeSql(aFolderName), escapeSql(aFolderFile.getName()), createDate, nowDate);	
         Utils.update(update, aHelper);
         
         Utils.textIndexFolder (folderId.toString(), aHelper);
         }
      else
         {
         // For a stored folder both times are rewritten, since the content timestamp may have
         // changed.
         folderId = (Long)aPreviousFolderRow.getFirstValue("ID");
         /* check that create and modify times are correct */
         String update = String.format("UPDATE FOLDERS SET MODIFYTIME='%s', CREATETIME='%s' WHERE ID=%s;", nowDate, createDate, folderId);	
         Utils.update(update, aHelper);
         }

      /* find all images in this folder and if their modify dates don't match they need to be updated */
      File[] imageFiles = aFolderFile.listFiles(new FileFilter()
         {
         public boolean accept (File aFile)
            {
            // Only names ending in .jpg, in any letter case, are picked up as images.
            return aFile.getName().toLowerCase().endsWith(".jpg");
            }
         });
      
      // Stored rows are loaded once, before any insert. Each file is matched against them by a
      // linear search.
      String query = String.format("SELECT FILENAME,ID,MODIFYTIME FROM IMAGES WHERE FOLDER=%s;", folderId);	
      IHDSNode imageRows = Utils.wrappedQuery(query, aHelper);
      
      /* every already stored image found in the folder goes into this set */
      Set existingFilenames = new HashSet();
      
      for (File imageFile : imageFiles)
    	   { 		  
         try 
	         {           
	         String filename = imageFile.getName();
	         
	         /* find row */
	         IHDSNode imageRow = null;
	         for (IHDSNode n : imageRows.getNodes("/resultset/row"))
	            if (n.getFirstValue("FILENAME").equals(filename))
	               {
	               imageRow = n;
	               break;
	               }
	         
	         /* new image */
	         if (imageRow == null)
	            {  
	            /* gather data and insert into the database */
	            IHDSNode exif = Utils.getExif (imageFile, aHelper);
	            exif = Utils.exifRotateDimensions(exif);   
	            long ts = 0;
	            IHDSNodeList tags = exif.getNodes ("tag");
	            
	            // The capture time comes from the EXIF Date/Time Original tag. The file's
	            // modification time is used when that tag is absent.
	            Date originalTime = (Date) tags.filter(HDSPredicateFactory.namedChildEquals("name", "Date/Time Original"))
	                                           .getFirstValue("value");
	            if (originalTime != null)
	               ts = originalTime.getTime();
	            else
	               ts = imageFile.lastModified();
	            
	            String displayName = filename;
	            // The check is dotIndex > 0 so that a name like ".jpg" stays whole. For example,
	            // "IMG_1.jpg" gives "IMG_1".
	            int dotIndex = displayName.lastIndexOf('.');
	            if (dotIndex > 0)
	               displayName = displayName.substring(0,dotIndex);

	            int width, height;
	            // If either EXIF size tag is missing or not an Integer, the unboxing throws and
	            // the file is decoded instead. When ImageIO.read returns null, getWidth throws and
	            // the outer catch skips the image.
	            try
	               {
	               width = (Integer)tags.filter(HDSPredicateFactory.namedChildEquals("name", "Image Width"))
	                                         .getFirstValue("value");
	               height = (Integer)tags.filter(HDSPredicateFactory.namedChildEquals("name", "Image Height"))
	                                          .getFirstValue("value");
	               }
	            catch (Exception e)
	               {
	               BufferedImage img = ImageIO.read(imageFile);
	               width = img.getWidth(null);
	               height = img.getHeight(null);
	               }
	               
	            /* reserve the id of the new image */
	            IHDSNode node = Utils.wrappedQuery("SELECT NEXT VALUE FOR IMAGESEQUENCE AS ID;", aHelper);
                // The id is reserved first so the IMAGES row and its IMAGEMETA rows share it.
                String imageId = node.getFirstValue("/resultset/row/ID").toString();
	            
	            HDSBuilder builder = new HDSBuilder();
	            // The image insert and all of its tag inserts are sent together in one batch call.
	            // An exception before that call inserts nothing for the image.
	            builder.pushNode("batch");

	            // This is a positional insert, with width and height formatted as integers and the
	            // last column set to 0.
	            String update = String.format("INSERT INTO IMAGES VALUES ( %s, %s, '%s', '%s', '', '%s', '%s', %d, %d, 0 );", 
	                  imageId, folderId.toString(), escapeSql(filename), escapeSql(displayName), Utils.formatSQLDate(ts), nowDate, width, height);
	            builder.addNode("sql", update);
	            
	            /* add tags */
	            for (IHDSNode tag : tags)
	               {
	               // The tag and dir values must be Integers; otherwise the cast throws and this
	               // image is skipped.
	               int tagType = (Integer)tag.getFirstValue("tag");
	               int tagDir = (Integer) tag.getFirstValue("dir");
	               String tagValue = tag.getFirstValue("value").toString();

	               update = String.format("INSERT INTO IMAGEMETA VALUES (%s, %s, %s, '%s');", imageId, tagType, tagDir, escapeSql(tagValue));
	               builder.addNode("sql", update);
	               }
	            builder.popNode();
	            Utils.batch(builder.getRoot(), aHelper);
	            
	            /* update the text index */
	            Utils.textIndexImage(imageId, aHelper);
	            }
	         /* exists already */
	         else
	            {  
	            existingFilenames.add(filename);
	            // With the one-minute tolerance, a 30 s difference causes no update while 61 s
	            // does. Storing the disk time below makes the next comparison match.
	            long lastModTime = ((Timestamp)imageRow.getFirstValue("MODIFYTIME")).getTime();
	            long modTime = imageFile.lastModified();
	            
	            if (Math.abs(lastModTime - modTime) > 60000) // one minute
	               {
	               // small differences between the stored and the disk's mod date would otherwise cause an update every time, so a tolerance of one minute is allowed.
	            
	               /* gather data and update database */
	               IHDSNode exif = Utils.getExif (imageFile, aHelper);
	               exif = Utils.exifRotateDimensions (exif);   
	               long ts = 0;
	               IHDSNodeList tags = exif.getNodes ("tag");
	            
	               Date originalTime = (Date) tags.filter(HDSPredicateFactory.namedChildEquals("name",
	               "Date/Time Original")).getFirstValue("value");
	               if (originalTime != null)
	                  ts = originalTime.getTime();
	               else
	                  ts = imageFile.lastModified();
	            
	               int width, height;
	               try
	                  {
	                  width = (Integer)tags.filter(HDSPredicateFactory.namedChildEquals("name", "Image Width"))
	                                            .getFirstValue("value");
	                  height = (Integer)tags.filter(HDSPredicateFactory.namedChildEquals("name", "Image Height"))
	                                             .getFirstValue("value");
	                  }
	               catch (Exception e)
	                  {
	                  BufferedImage img = ImageIO.read(imageFile);
	                  width = img.getWidth (null);
	                  height = img.getHeight (null);
	                  }	
	               
	               // store the new modify date, creation time and dimensions
	               long imageID = (Long)imageRow.getFirstValue("ID");
	               String modTimeString=Utils.formatSQLDate(modTime);
	               String createTimeString=Utils.formatSQLDate(ts);
	               // Only IMAGES is updated here. The IMAGEMETA rows written at first insert are
	               // left as they were.
	               String update = String.format("UPDATE IMAGES SET MODIFYTIME='%s', CREATETIME='%s', WIDTH=%s, HEIGHT=%s WHERE ID=%s;", modTimeString,createTimeString, width, height, imageID);	
	               Utils.update(update, aHelper);
	               }
	            }
	         }
         catch (Exception e)
            {
            // log the failing image and go on with the next one
            NKFException nkfException = new NKFException("Image Error", "image file: " + imageFile.getAbsolutePath(), e);
            // The failure is logged at level 1 and the loop continues with the next file.
            aHelper.logRaw(1, nkfException.toString());
            }
    	   }
      /* delete any images that are no longer on the disk */      
      for (IHDSNode n : imageRows.getNodes("/resultset/row"))
         {
         String rowFilename = (String)n.getFirstValue("FILENAME");
         if (!existingFilenames.contains(rowFilename))
            {
            /* the image file is gone, so remove its row */
            String imageId = n.getFirstValue("ID").toString();
            String update = String.format("DELETE FROM IMAGES WHERE ID=%s;", imageId);     
            Utils.update(update,aHelper); 
            Utils.textIndexImage(imageId, aHelper);
            }
         }
	    
      // subfolders
      File[] folderFiles = aFolderFile.listFiles(new FileFilter()
         {
         public boolean accept(File aFile)
            {
            return aFile.isDirectory();   
            }
         });
      
      query = String.format("SELECT PATH,CREATETIME FROM FOLDERS WHERE PARENT=%s;", folderId);	
      IHDSNode folderRows = Utils.wrappedQuery(query, aHelper);
      // The set is reused. From here on it holds full stored subfolder paths such as "a/b/", not
      // file names.
      existingFilenames.clear();
      
      List<String> needsUpdate = new ArrayList<String>();
      List<String> needsDelete = new ArrayList<String>();
      
      for (File folderFile : folderFiles)
         {     	 
    	   /* find the stored row of each subfolder */
         String folderPath = aFolderName + folderFile.getName() + "/";
         String filename = folderFile.getName();
          
         IHDSNode folderRow = null;
         for (IHDSNode n : folderRows.getNodes("/resultset/row"))
            if (n.getFirstValue("PATH").equals(folderPath))
               {
               folderRow = n;
               break;
               }
    	      
         // needsUpdate collects bare names of subfolders without a row. needsDelete, filled below,
         // collects stored paths that have no directory.
         if (folderRow == null)
            needsUpdate.add(filename);
         else
            existingFilenames.add(folderPath);
         }
      
      /* delete all folders and their images that no longer exist from the database */
      for (IHDSNode n : folderRows.getNodes("/resultset/row"))
         {
         String rowFilename = (String)n.getFirstValue("PATH");
         if (!existingFilenames.contains(rowFilename))
            needsDelete.add(rowFilename);
         }

      // With aRecurse, each new subfolder is scanned with a null row after this folder's row
      // exists, which satisfies the parent lookup.
      if(aRecurse)// RECURSE INTO SUB-FOLDERS?
    	  for (String foldername : needsUpdate)
              {
              File f = new File (aFolderFile, foldername);
              String path = aFolderName + foldername + "/";
              scanFolder(f, path, null, aHelper,true);
              }
      
      for (String folderPath : needsDelete)
         deleteFolder(folderPath, aHelper);      
      
         
      /* return the folder id */
      return folderId;   
      }

   /**
    * Removes the folder with a given path from the system.
    * 
    * @param aPath : logical path of the folder
    * @param aHelper : request context
    * @throws Exception
    */
   private static void deleteFolder(String aPath, INKFRequestContext aHelper) throws Exception
      {
      /* get folder id */
      String query = String.format("SELECT ID FROM FOLDERS WHERE PATH='%s';", escapeSql(aPath));	
      // The path must have a row; a missing one ends in a NullPointerException.
      String folderId = Utils.wrappedQuery(query, aHelper).getFirstValue("/resultset/row/ID").toString();	  

      /* get all subfolders and call deleteFolder on them */
      query = String.format("SELECT PATH FROM FOLDERS WHERE PARENT=%s;", folderId);      
      IHDSNodeList childFolders = Utils.wrappedQuery(query, aHelper).getNodes("/resultset/row");
      
      // Children are deleted first, depth-first, so no remaining row keeps a PARENT that points to
      // a deleted folder.
      for (IHDSNode child : childFolders)
         {
         String childPath = (String) child.getFirstValue("PATH");
         deleteFolder(childPath, aHelper);
         }
      
      /* remove all images in this folder */

      /* get their ids and delete them from the text search */
      
      query = String.format("SELECT ID FROM IMAGES WHERE FOLDER=%s;", folderId);
      // The ids are collected before the delete, because once their rows are gone they can no
      // longer be selected.
      Object[] deletedImageIds = Utils.wrappedQuery(query, aHelper).getValues("/resultset/row/ID");
      
      query = String.format("DELETE FROM IMAGES WHERE FOLDER=%s;", folderId);
      Utils.update(query, aHelper);
      
      for (Object id : deletedImageIds)
         Utils.textIndexImage(id.toString(), aHelper);
      
      /* delete the folder */
      query = String.format("DELETE FROM FOLDERS WHERE ID=%s;", folderId);
      Utils.update(query, aHelper);
      Utils.textIndexFolder(folderId, aHelper);
      }

   // doubles single quotes so the value stays inside an SQL string literal
   private static String escapeSql(String aValue)
      {
      return aValue == null ? null : aValue.replace("'", "''");
      }

   // whether aFile is aBase itself or lies below it
   static boolean isInside(File aBase, File aFile) throws java.io.IOException
      {
      String basePath = aBase.getCanonicalPath();
      String filePath = aFile.getCanonicalPath();
      if (filePath.equals(basePath))
         return true;
      // The separator is appended so that a sibling sharing a prefix is not inside. For example,
      // "/photos2/x" is not under "/photos".
      String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
      return filePath.startsWith(prefix);
      }
   }
