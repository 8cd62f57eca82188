/*
 * Reads capture times and selected EXIF tags from JPEG files with metadata-extractor, wraps
 * NetKernel requests for SQL queries, updates and batches, golden threads and text indexing, and
 * builds HDS markup for XRL resolution and login checks. The static formatter is shared by all
 * callers and is locked on each use. The static directory array gives each metadata directory
 * class an integer id: getExif writes these ids and lookupExifTag turns them back into tag names.
 * exifRotateDimensions expects the tag tree that getExif produces, with name and value children.
 */
package org.teldafen.photonk.datalayer;

import com.drew.imaging.jpeg.JpegMetadataReader;
import com.drew.imaging.jpeg.JpegProcessingException;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.CanonMakernoteDirectory;
import com.drew.metadata.exif.CasioType1MakernoteDirectory;
import com.drew.metadata.exif.CasioType2MakernoteDirectory;
import com.drew.metadata.exif.ExifDirectory;
import com.drew.metadata.exif.ExifInteropDirectory;
import com.drew.metadata.exif.FujifilmMakernoteDirectory;
import com.drew.metadata.exif.GpsDirectory;
import com.drew.metadata.exif.KodakMakernoteDirectory;
import com.drew.metadata.exif.KyoceraMakernoteDirectory;
import com.drew.metadata.exif.NikonType1MakernoteDirectory;
import com.drew.metadata.exif.NikonType2MakernoteDirectory;
import com.drew.metadata.exif.OlympusMakernoteDirectory;
import com.drew.metadata.exif.PanasonicMakernoteDirectory;
import com.drew.metadata.exif.PentaxMakernoteDirectory;
import com.drew.metadata.exif.SonyMakernoteDirectory;
import com.drew.metadata.iptc.IptcDirectory;
import com.drew.metadata.jpeg.JpegCommentDirectory;
import com.drew.metadata.jpeg.JpegDirectory;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.sql.Date;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.netkernel.layer0.nkf.INKFRequest;
import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.nkf.INKFResponseReadOnly;
import org.netkernel.layer0.nkf.NKFException;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.layer0.representation.IHDSNodeList;
import org.netkernel.layer0.representation.impl.HDSBuilder;
import org.netkernel.layer0.representation.impl.HDSPredicateFactory;

public class Utils {

	/**
	 * SimpleDateFormat keeps mutable state, so it is only used inside formatSQLDate, which locks
	 * on it; output looks like "2010-03-05 14:07:09" in the JVM's default zone.
	 */
	private static final DateFormat sSQLDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); // TODO timezone
	
	public static String formatSQLDate(long aTime) {
		synchronized (sSQLDateFormat) {
			// java.sql.Date extends java.util.Date, so the time of day in aTime still reaches the
			// pattern.
			return sSQLDateFormat.format(new Date(aTime));
		}
	}

	// if aExifOnly is set, then it will only explore over exif data
	public static long recurseGetTimestamp(File aDir, boolean aExifOnly) throws IOException {
		
		// Long.MAX_VALUE means "no time found" here and in every recursive result. For example, a
		// folder holding a JPEG without EXIF modified at 1000 and a subfolder with an EXIF JPEG
		// returns the EXIF time; if the subfolder has only filesystem times, it returns 1000.
		long oldestTimestamp = Long.MAX_VALUE;
		// Caps both the JPEG files tried and the subfolders descended into at each level.
		int ATTEMPTS = 6;
										
		// search for JPG files and attempt to get Exif data,
		// fall back on JPG filesystem timestamps
		
		File jpgs[] = (aDir.listFiles(new FileFilter() {

			public boolean accept(File aFile) {				
				// Case-insensitive, but only the ".jpg" suffix matches.
				return aFile.getName().toLowerCase().endsWith(".jpg");
			}			
		}));
		// null when the folder can't be listed (unreadable, or removed meanwhile): it tells no time
		if (jpgs == null) {
			return Long.MAX_VALUE;
		}

		// look up to ATTEMPTS jpg files for timestamps
		for(int i = 0; i < jpgs.length && i < ATTEMPTS; i++) {
			// Opened outside the try, so a file that cannot be opened throws out of the method
			// instead of falling back to its modification time.
			FileInputStream fs = new FileInputStream(jpgs[i]);
			try {
				Metadata metadata = JpegMetadataReader.readMetadata(fs);
				Directory exif = metadata.getDirectory(ExifDirectory.class);
				// The first readable DateTimeOriginal wins at once; an unreadable file, a missing
				// directory or a null date lands in the catch below.
				return exif.getDate(ExifDirectory.TAG_DATETIME_ORIGINAL).getTime();
			}
			catch (Exception e) {
				// Keeps the smallest modification time among the failed files, e.g. 500 and 300
				// leave 300.
				long ts = jpgs[i].lastModified();
				if (ts < oldestTimestamp) {
					oldestTimestamp = ts;
				}
			}
			finally {
				try {
					fs.close();
				} catch (IOException e) { }
			}									
		}		
		
		// no success at this level. try and dig down into a directory
		// structure to make up to ATTEMPTS attempts.
		
		File dirs[] = (aDir.listFiles(new FileFilter() {

			public boolean accept(File aFile) {				
				return aFile.isDirectory(); 
			}			
		}));
		
		// Subfolders are searched only when none of the tried JPEG files gave an EXIF date.
		if (dirs.length > 0) {
			// look up to ATTEMPTS directories for timestamps
			for(int i = 0; i < dirs.length && i < ATTEMPTS; i++) {									
				// In exif-only mode, or once this level already has a filesystem time, children run
				// exif-only, so only a deeper EXIF date can replace it. Otherwise a child may return
				// its own filesystem time.
				long t = recurseGetTimestamp(new File(aDir,dirs[i].getName()), aExifOnly || (oldestTimestamp != Long.MAX_VALUE)); 
				// The first child that reports any time ends the search.
				if (t != Long.MAX_VALUE) {
					return t;
				}
			}			
		}

		// exit here if doing exif-only mode 
		if (aExifOnly) {
			// Drops this level's filesystem time so that the parent keeps its own.
			return Long.MAX_VALUE;
		}
		
		// Still Long.MAX_VALUE when there were no JPEG files here and no subfolder gave a time.
		return oldestTimestamp;
	}
	
	
	
	/**
	 * Reads the metadata once, then follows res:/etc/exif.xml, which names directory classes and
	 * tag constant fields, and adds one tag node with name, tag number, directory id and value for
	 * each listed tag that the image holds. An unknown class or field name propagates as
	 * ClassNotFoundException or NoSuchFieldException.
	 */
	public static IHDSNode getExif(File aImageFile, INKFRequestContext aContext) throws IOException, JpegProcessingException, MetadataException, NKFException, ClassNotFoundException, NoSuchFieldException, IllegalAccessException {

		HDSBuilder b = new HDSBuilder();

		FileInputStream fs = new FileInputStream(aImageFile);
		try {
			Metadata metadata = JpegMetadataReader.readMetadata(fs);
			IHDSNode config = (IHDSNode)aContext.source("res:/etc/exif.xml", IHDSNode.class);

			for (IHDSNode dirNode : config.getNodes("/exif/directory")) {
				String dirClassName = (String)dirNode.getFirstValue("@class");
				Class dirClass = Class.forName(dirClassName);
				Directory directory = metadata.getDirectory(dirClass);
				
				for (IHDSNode tagNode : dirNode.getNodes("tag")) {
					String tagFieldName = (String)tagNode.getFirstValue("@field"); 
					Field tagField = dirClass.getField(tagFieldName);
					// Reads the tag number from the public int field named by the field attribute.
					int tagType = tagField.getInt(directory);
					String tagName = directory.getTagName(tagType);
					
					if (directory.containsTag(tagType)) {
						String valueType = (String)tagNode.getFirstValue("@type");
						
						Object tagValue;
												
						// A type attribute that is absent or unknown reads the value as a string;
						// "int" uses getInt, which throws MetadataException if the value cannot be
						// converted.
						if (valueType == null) {
							tagValue = directory.getString(tagType); 
						}
						else if (valueType.equals("int")) {
							tagValue = directory.getInt(tagType);							
						}
						else if (valueType.equals("date")) {
							tagValue = directory.getDate(tagType);
						}
						else {
							tagValue = directory.getString(tagType);
						}
						
						// Index into sExifDirectories, or -1 when the class is not listed there.
						int dirId = getDirectoryId(dirClass);
						b.pushNode("tag");
							b.addNode("name", tagName);
							b.addNode("tag", tagType);
							b.addNode("dir", dirId);
							b.addNode("value", tagValue);							
						b.popNode();
					}
				}
			}			    
		}	
		finally {
			try {
				fs.close();
			} catch (IOException e) { }
		}
		
		// Returns an empty root if no configured tag was present.
		return b.getRoot();
	}
	
	
	
	
	
	/**
	 * The position of each entry is the directory id that getExif writes and lookupExifTag reads,
	 * so reordering entries changes what existing ids mean. There are 18 entries, ids 0 to 17.
	 */
	private static Directory sExifDirectories[] = new Directory[] {
		new ExifDirectory(), new JpegDirectory(), new ExifInteropDirectory(), new GpsDirectory(), new IptcDirectory(), new JpegCommentDirectory(),
		new NikonType1MakernoteDirectory(), new NikonType2MakernoteDirectory(), new CanonMakernoteDirectory(), new CasioType1MakernoteDirectory(),
		new CasioType2MakernoteDirectory(), new FujifilmMakernoteDirectory(), new KodakMakernoteDirectory(),
		new KyoceraMakernoteDirectory(), new OlympusMakernoteDirectory(), new PanasonicMakernoteDirectory(),
		new PentaxMakernoteDirectory(), new SonyMakernoteDirectory()		
	};
	
	/**
	 * Matches the exact class only, so subclasses are not found; GpsDirectory.class gives 3.
	 */
	public static int getDirectoryId(Class aDir) {
		int result = -1;
		for (int i = 0; i < sExifDirectories.length; i++) {
			Directory d = sExifDirectories[i];
			if (d.getClass() == aDir) {
				result = i;
				break;
			}
		}
		return result;
	}
	
	public static String lookupExifTag(int aTagType, int aDir) {
		// aDir must be 0 to 17; -1 from getDirectoryId throws ArrayIndexOutOfBoundsException here.
		Directory d = sExifDirectories[aDir];
		return d.getTagName(aTagType);
	}
	
	
	/**
	 * If an image is in portrait mode, then Exif metadata typically holds the width/height in landscape mode, and
	 * indicates with an Orientation flag that the image is in portrait mode.
	 * 
	 * This method scans through the HDS representation of the Exif metadata, determines if the image is portrait mode,
	 * and if so rotates the Exif Image width & height.
	 */
	public static IHDSNode exifRotateDimensions(IHDSNode aExif) {
		IHDSNode result = aExif;
		
		IHDSNodeList tags = aExif.getNodes("tag");
		// The Orientation value must be stored as an Integer, as getExif does for tags typed
		// "int"; otherwise this cast throws.
		Integer orientation = (Integer)tags.filter(HDSPredicateFactory.namedChildEquals("name", "Orientation")).getFirstValue("value");
		
		// In the EXIF standard, 6 and 8 are the two 90-degree rotations; any other value returns
		// aExif itself unchanged.
		if (orientation != null && (orientation == 6 || orientation == 8)) {
		
			HDSBuilder b = new HDSBuilder();
			b.importChildren(aExif);
			
			// Looks up the value nodes again under the new builder's root, because setCursor below
			// moves that builder's cursor.
			tags = b.getRoot().getNodes("tag");
			
			IHDSNode widthNode = tags.filter(HDSPredicateFactory.namedChildEquals("name", "Image Width")).getFirstNode("value");
			IHDSNode heightNode = tags.filter(HDSPredicateFactory.namedChildEquals("name", "Image Height")).getFirstNode("value");
			
			// TODO detect widthnode/heightnode null pointer			
			
			int w = (Integer)widthNode.getValue();
			int h = (Integer)heightNode.getValue();

			// Swaps the two values, e.g. width 4000 and height 3000 become width 3000 and height
			// 4000.
			b.setCursor(heightNode);
			b.setValue(w);

			b.setCursor(widthNode);
			b.setValue(h);

			result = b.getRoot();						
		}
					
		return result;
	}
	
	
	
	
	/**
	 * Wrapper around accessing the database in a read-only fashion.
	 */
	public static IHDSNode wrappedQuery(String aQuery, INKFRequestContext aHelper) throws Exception {
		// Passes the SQL text by value and asks for the result as HDS.
		INKFRequest req = aHelper.createRequest("active:sqlQuery");
		req.addArgumentByValue("operand", aQuery);
		req.setRepresentationClass(IHDSNode.class);
		return (IHDSNode)aHelper.issueRequest(req);
	}

	public static void update(String aUpdate, INKFRequestContext aHelper) throws Exception {
		// Requests no representation, and the result is discarded.
		INKFRequest req = aHelper.createRequest("active:sqlUpdate");
		req.addArgumentByValue("operand", aUpdate);
		aHelper.issueRequest(req);
	}
	
	public static void batch(IHDSNode aBatch, INKFRequestContext aHelper) throws Exception {		
		INKFRequest req = aHelper.createRequest("active:sqlBatch");
		req.addArgumentByValue("operand", aBatch);
		aHelper.issueRequest(req);
	}
	
	
	
	
	
	
	
	public static void cutGoldenThread(String aPath, INKFRequestContext aHelper) throws Exception {
		// Uses addArgument, so aPath is passed as an identifier rather than as a value; cutting
		// the thread expires cached results attached to that id.
		INKFRequest gtReq = aHelper.createRequest("active:cutGoldenThread");
		gtReq.addArgument("id", aPath);		
		aHelper.issueRequest(gtReq);
	}
	
	
	/**
	 * Attaches the golden thread with id aPath to the current request, so that cutGoldenThread
	 * with the same path expires it; aResponse is returned unchanged.
	 */
	public static INKFResponseReadOnly attachGoldenThread(String aPath, INKFResponseReadOnly aResponse, INKFRequestContext aHelper) throws Exception {
		INKFRequest gtReq = aHelper.createRequest("active:attachGoldenThread");
		gtReq.addArgument("id", aPath);		
		aHelper.issueRequest(gtReq);
		return aResponse;
	}
	
	
	
	
	
	public static void addXRLResolve(HDSBuilder aBuilder, String aXPath, String aTarget, String...aArgs) {
		aBuilder.pushNode("xrl:resolve");
		aBuilder.addNode("xrl:xpath", aXPath);
		aBuilder.addNode("xrl:identifier", aTarget);
		// aArgs alternates name and value, and an odd count throws ArrayIndexOutOfBoundsException.
		// For example, ("id","42") adds an xrl:argument element with name id and text 42.
		for (int i = 0; i < aArgs.length; i += 2) {
			String argName = aArgs[i];
			String argValue = aArgs[i + 1];
			aBuilder.pushNode("xrl:argument", argValue);
			aBuilder.addNode("@name", argName);
			aBuilder.popNode();
		}
		aBuilder.popNode();
	}
	
	public static void addXRLResolveInline(HDSBuilder aBuilder, String aAttr, String aTarget, String...aArgs) {
		// Writes attributes on the current node: aAttr "href", target "t" and args ("id","42")
		// give @href=t, @xrl:resolve=href and @xrl:argument-id=42.
		aBuilder.addNode('@' + aAttr, aTarget);
		aBuilder.addNode("@xrl:resolve", aAttr);
		for (int i = 0; i < aArgs.length; i += 2) {
			String argName = aArgs[i];
			String argValue = aArgs[i + 1];
			aBuilder.addNode("@xrl:argument-" + argName, argValue);
		}
	}
	

	public static boolean isAdmin(IHDSNode aLoginStatus) {
		// A null status means no login and gives false; otherwise the type child must hold an
		// Integer.
		return aLoginStatus != null && ((Integer)aLoginStatus.getFirstValue("type")) == 2;
	}
	
	
	public static String getUsername(IHDSNode aLoginStatus) {
		String username = null;
		// A null status gives "guest"; otherwise the username child, which may be null if it is
		// absent.
		if (aLoginStatus != null) {
			username = (String)aLoginStatus.getFirstValue("username");
		}
		else {
			username = "guest";
		}
		return username;
	}
	
	

	
	
	
	public static void textIndexFolder(String aFolderId, INKFRequestContext aContext) throws Exception {
		// The request's result is ignored, and failures propagate to the caller.
		INKFRequest req = aContext.createRequest("active:photonkIndexFolder");
		req.addArgumentByValue("operand", aFolderId);
		aContext.issueRequest(req);
	}
	
	public static void textIndexImage(String aImageId, INKFRequestContext aContext) throws Exception {
		INKFRequest req = aContext.createRequest("active:photonkIndexImage");
		req.addArgumentByValue("operand", aImageId);
		aContext.issueRequest(req);
	}
	
	
	
	
}
