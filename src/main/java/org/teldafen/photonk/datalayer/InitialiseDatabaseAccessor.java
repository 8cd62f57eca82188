/*
 * Resets the photo database by sending a fixed series of SQL statements to the active:sqlUpdate
 * service. It first drops each sequence, view and table it later creates, plus DUAL, and ignores
 * errors so that missing objects don't stop the run. It then recreates the sequences, tables,
 * indexes and the IMAGES_BY_CREATETIME view, and seeds two default sets and two users. Every
 * statement goes through update, one request per call, and from the first CREATE onward a failure
 * aborts the remaining steps. Order matters: the view is dropped before IMAGES and created after
 * it, and the set inserts run only after SETSEQUENCE and that view exist.
 */
package org.teldafen.photonk.datalayer;

import org.netkernel.layer0.nkf.INKFRequest;
import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.nkf.INKFResponse;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;

/**
 * Blows away and recreates the database. Careful what you call.
 */
public class InitialiseDatabaseAccessor extends StandardAccessorImpl
	{

	public void onSource(INKFRequestContext aHelper) throws Exception
		{
		// Logged at level 2 with no arguments, so the message key is written before anything is
		// dropped.
		aHelper.logFormatted(2, "MSG_PHOTONK_RESET_DB", null);
		
		// drop tables (no harm if they don't exist)
		
		update("DROP SEQUENCE FOLDERSEQUENCE", aHelper, false);
		update("DROP TABLE FOLDERS", aHelper, false);
		// The view selects from IMAGES, so it is removed before the IMAGES table is dropped.
		update("DROP VIEW IMAGES_BY_CREATETIME", aHelper, false);
		update("DROP TABLE IMAGES", aHelper, false);
		update("DROP SEQUENCE IMAGESEQUENCE", aHelper, false);
		update("DROP TABLE DUAL", aHelper, false);
		update("DROP TABLE IMAGEMETA", aHelper, false);
		update("DROP TABLE TAGS", aHelper, false);
		update("DROP SEQUENCE SETSEQUENCE", aHelper, false);
		update("DROP TABLE SETS", aHelper, false);
		update("DROP TABLE USERS", aHelper, false);
		update("DROP TABLE SETUSER", aHelper, false);
		update("DROP TABLE VIEWS", aHelper, false);
		update("DROP TABLE COMMENTS", aHelper, false);
		
		// create sequences
		
		StringBuilder sb;
		sb = new StringBuilder();
		sb.append("CREATE SEQUENCE FOLDERSEQUENCE;");
		// From here on each call passes true, so the first failed create or insert throws out of
		// onSource and no later statement runs.
		update(sb.toString(), aHelper, true);
		
		// create tables
		
		sb = new StringBuilder();
		// FOLDERS ids are meant to come from FOLDERSEQUENCE, created just above, and PATH and
		// PARENT are indexed below; PATH holds the folder's path relative to the configured base,
		// such as "/" for the root.
		sb.append("CREATE TABLE FOLDERS (");
		sb.append("ID BIGINT PRIMARY KEY,");
		sb.append("PARENT BIGINT,");
		sb.append("PATH VARCHAR(256),");
		sb.append("NAME VARCHAR(80),");
		sb.append("DESC VARCHAR(256),");
		sb.append("CREATETIME TIMESTAMP,");             // the date/time of the folder
		sb.append("MODIFYTIME TIMESTAMP");              // the last time we scanned this folder (and got modtime of filesystem as our modtime)
		sb.append(")");
		sb.append(";");
		update(sb.toString(), aHelper, true);
		
		sb = new StringBuilder();
		sb.append("CREATE INDEX FOLDERS_I1 ON FOLDERS ( PATH )");
		sb.append(";");
		update(sb.toString(), aHelper, true);
		
		sb = new StringBuilder();
		sb.append("CREATE INDEX FOLDERS_I2 ON FOLDERS ( PARENT )");
		sb.append(";");
		update(sb.toString(), aHelper, true);
		
		sb = new StringBuilder();
		sb.append("CREATE SEQUENCE IMAGESEQUENCE;");
		update(sb.toString(), aHelper, true);
		
		sb = new StringBuilder();
		// FOLDER holds a FOLDERS.ID, the column the search code joins on, and VIEWS is the count
		// that the Popular default set orders by.
		sb.append("CREATE TABLE IMAGES (");
		sb.append("ID BIGINT PRIMARY KEY,");
		sb.append("FOLDER BIGINT,");
		sb.append("FILENAME VARCHAR(128),");
		sb.append("NAME VARCHAR(80),");
		sb.append("DESC VARCHAR(256),");
		sb.append("CREATETIME TIMESTAMP,");
		sb.append("MODIFYTIME TIMESTAMP,");         // if this is newer on disk, you should try and re-read the contents
		sb.append("WIDTH INT,");
		sb.append("HEIGHT INT,");
		sb.append("VIEWS INT");
		sb.append(")");
		sb.append(";");
		update(sb.toString(), aHelper, true);
		
		sb = new StringBuilder();
		// This has to run after CREATE TABLE IMAGES because the view reads from it, and the Latest
		// default set below queries this view.
		sb.append("CREATE VIEW IMAGES_BY_CREATETIME AS SELECT ID,CREATETIME FROM IMAGES ORDER BY CREATETIME DESC;");
		update(sb.toString(), aHelper, true);
		
		sb = new StringBuilder();
		sb.append("CREATE INDEX IMAGES_I2 ON IMAGES ( FOLDER )");
		sb.append(";");
		update(sb.toString(), aHelper, true);
		
		sb = new StringBuilder();
		sb.append("CREATE INDEX IMAGES_I3 ON IMAGES ( CREATETIME )");
		sb.append(";");
		update(sb.toString(), aHelper, true);
		
		sb = new StringBuilder();
		sb.append("CREATE INDEX IMAGES_I4 ON IMAGES ( VIEWS )");
		sb.append(";");
		update(sb.toString(), aHelper, true);
		
		sb = new StringBuilder();
		// IMAGEMETA has no key column; it holds one row per value, keyed by image, TAG and DIR
		// numbers, and is indexed on IMAGE, TAG and VALUE.
		sb.append("CREATE TABLE IMAGEMETA (");
		sb.append("IMAGE BIGINT,");
		sb.append("TAG INT,");
		sb.append("DIR INT,");
		sb.append("VALUE VARCHAR(64)");
		sb.append(")");
		sb.append(";");
		update(sb.toString(), aHelper, true);
		
		sb = new StringBuilder();
		sb.append("CREATE INDEX IMAGEMETA_I1 ON IMAGEMETA ( IMAGE )");
		sb.append(";");
		update(sb.toString(), aHelper, true);
		
		sb = new StringBuilder();
		sb.append("CREATE INDEX IMAGEMETA_I2 ON IMAGEMETA ( TAG )");
		sb.append(";");
		update(sb.toString(), aHelper, true);
		
		sb = new StringBuilder();
		sb.append("CREATE INDEX IMAGEMETA_I3 ON IMAGEMETA ( VALUE )");
		sb.append(";");
		update(sb.toString(), aHelper, true);
		
		sb = new StringBuilder();
		// TAGS holds one row per tag per image; the indexer reads all of an image's rows by IMAGE
		// to build its tag field.
		sb.append("CREATE TABLE TAGS (");
		sb.append("IMAGE BIGINT,");
		sb.append("TAG VARCHAR(32)");
		sb.append(")");
		sb.append(";");
		update(sb.toString(), aHelper, true);
		
		sb = new StringBuilder();
		sb.append("CREATE INDEX TAGS_I1 ON TAGS ( IMAGE )");
		sb.append(";");
		update(sb.toString(), aHelper, true);
		
		sb = new StringBuilder();
		sb.append("CREATE INDEX TAGS_I2 ON TAGS ( TAG )");
		sb.append(";");
		update(sb.toString(), aHelper, true);
		
		sb = new StringBuilder();
		sb.append("CREATE SEQUENCE SETSEQUENCE;");
		update(sb.toString(), aHelper, true);
		
		sb = new StringBuilder();
		// QUERY holds SQL text that returns image IDs; the defaults below use ICON NULL, PARENT -1
		// and ENABLED 1.
		sb.append("CREATE TABLE SETS (");
		sb.append("ID BIGINT PRIMARY KEY,");
		sb.append("NAME VARCHAR(80),");
		sb.append("DESC VARCHAR(256),");
		sb.append("QUERY VARCHAR(512),");
		sb.append("ICON BIGINT,");
		sb.append("PARENT BIGINT,");
		sb.append("ENABLED INT");
		sb.append(")");
		sb.append(";");
		update(sb.toString(), aHelper, true);
		
		// insert default sets 		
		
		sb = new StringBuilder();
		// Both inserts travel in one operand string, separated by ';', in a single update call.
		// Values follow the column order ID, NAME, DESC, QUERY, ICON, PARENT, ENABLED, and each
		// row takes the next SETSEQUENCE value, so on a fresh sequence Latest gets the first id
		// and Popular the one after it.
		sb.append("INSERT INTO SETS VALUES ( (SELECT NEXT VALUE FOR SETSEQUENCE), 'Latest', 'Last photos added', 'SELECT ID FROM IMAGES_BY_CREATETIME LIMIT 200', NULL, -1, 1 );");
		sb.append("INSERT INTO SETS VALUES ( (SELECT NEXT VALUE FOR SETSEQUENCE), 'Popular', 'Most viewed photos', 'SELECT ID FROM ( SELECT ID, VIEWS FROM IMAGES WHERE VIEWS>0 ORDER BY VIEWS DESC LIMIT 48 )', NULL, -1, 1 );");	
		update(sb.toString(), aHelper, true);
		
		// create user table and add default user
		
		sb = new StringBuilder();
		sb.append("CREATE TABLE USERS (");
		sb.append("USERNAME VARCHAR(16),");
		sb.append("PASSWORD VARCHAR(16),");
		sb.append("NAME VARCHAR(256),");
		sb.append("TYPE INT");
		sb.append(")");
		sb.append(";");
		update(sb.toString(), aHelper, true);
		
		sb = new StringBuilder();
		// SETUSER pairs a USERNAME from USERS with a SETS id.
		sb.append("CREATE TABLE SETUSER (");
		sb.append("USERNAME VARCHAR(16),");
		sb.append("SET BIGINT");
		sb.append(")");
		sb.append(";");
		update(sb.toString(), aHelper, true);
		
		sb = new StringBuilder();
		// Two rows in one request: admin gets TYPE 2, and guest gets an empty password and TYPE 0.
		sb.append("INSERT INTO USERS VALUES ( 'admin', 'admin', 'Default Administrator', 2);");
		sb.append("INSERT INTO USERS VALUES ( 'guest', '', 'Unauthenticated Guest', 0);");
		update(sb.toString(), aHelper, true);
		
		// create views table
		
		sb = new StringBuilder();
		// One row per image view, recording the user and time; it is indexed by IMAGE and by
		// USERNAME.
		sb.append("CREATE TABLE VIEWS (");
		sb.append("IMAGE BIGINT,");
		sb.append("USERNAME VARCHAR(16),");
		sb.append("TIME TIMESTAMP");
		sb.append(")");
		sb.append(";");
		update(sb.toString(), aHelper, true);
		
		sb = new StringBuilder();
		sb.append("CREATE INDEX VIEWS_I1 ON VIEWS ( IMAGE )");
		sb.append(";");
		update(sb.toString(), aHelper, true);
		
		sb = new StringBuilder();
		sb.append("CREATE INDEX VIEWS_I2 ON VIEWS ( USERNAME )");
		sb.append(";");
		update(sb.toString(), aHelper, true);
		
		// create comments table
		
		sb = new StringBuilder();
		sb.append("CREATE TABLE COMMENTS (");
		sb.append("IMAGE BIGINT,");
		sb.append("USERNAME VARCHAR(16),");
		sb.append("TIME TIMESTAMP,");
		sb.append("DESC VARCHAR(256)");
		sb.append(")");
		sb.append(";");
		update(sb.toString(), aHelper, true);
		
		sb = new StringBuilder();
		sb.append("CREATE INDEX COMMENTS_I1 ON COMMENTS ( IMAGE )");
		sb.append(";");
		update(sb.toString(), aHelper, true);
		
		// return rep...
		
		INKFResponse resp = aHelper.createResponseFrom(null);
		resp.setNoCache();
		}
	
	/**
	 * Sends one SQL string as the operand of active:sqlUpdate; the string may hold several
	 * ';'-separated statements. With aFailOnException false, any exception from the request is
	 * swallowed, which lets the drops run against objects that are absent. With true, the same
	 * exception is rethrown unchanged.
	 */
	private void update(String aUpdate, INKFRequestContext aHelper, boolean aFailOnException) throws Exception
		{
		INKFRequest req = aHelper.createRequest("active:sqlUpdate");
		req.addArgumentByValue("operand", aUpdate);
		try
			{
			aHelper.issueRequest(req);
			}
		catch (Exception e)
			{
			if (aFailOnException)
				{
				throw e;
				}
			}
		}
	
	}
