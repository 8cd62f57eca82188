/*
 * Shows and saves the site configuration stored at pds:/photonk/config.xml. A plain display reads
 * the stored config, or falls back to a built-in default tree; a submission starts from the
 * defaults and overwrites each field with the submitted value. Both paths check the base and
 * thumbCache directories, and a submission also checks that a JDBC pool can be built from its
 * settings. When everything passes, a submitted config is stored and the database is probed
 * through its SETS table, being initialised if a submission finds none. The page is always
 * redisplayed with the config and an errors tree.
 */
package org.teldafen.photonk.view.cp;

import java.io.File;
import java.sql.Connection;

import org.netkernel.layer0.nkf.INKFRequest;
import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.nkf.INKFResponseReadOnly;
import org.netkernel.layer0.nkf.NKFException;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.layer0.representation.impl.HDSBuilder;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;
import org.netkernel.rdbms.representation.IAspectDBConnectionPool;
import org.teldafen.photonk.datalayer.Utils;
import org.w3c.dom.Document;

public class ControlPanel extends StandardAccessorImpl
{
	public void onSource(INKFRequestContext aContext) throws Exception
	{
		IHDSNode params = (IHDSNode)aContext.source("httpRequest:/params", IHDSNode.class);
		// Any form parameter means the form was posted.
		boolean submit = params.getChildren().length>0;

		// obtain config
		IHDSNode config;
		try
		{
			// Throwing here sends every submission to the default tree below, so a submission
			// never reads the stored config and edits a copy of the defaults instead.
			if(submit) throw new NullPointerException();
			config = (IHDSNode)aContext.source("pds:/photonk/config.xml",IHDSNode.class);
		}
		catch (Exception e)
		{
			// Defaults used whenever the stored config cannot be sourced, so a first run with
			// nothing stored shows these values in the form.
			HDSBuilder b = new HDSBuilder();
			b.pushNode("config");
			b.addNode("name","My Photos");
			b.addNode("desc","powered by NetKernel");
			b.addNode("url","http://localhost:8080/photonk/");
			b.addNode("base","");
			b.addNode("thumbCache","/tmp/photonk/thumbCache/");
			b.addNode("jdbcDriver","org.h2.Driver");
			b.addNode("jdbcConnection","jdbc:h2:/tmp/photonk/db/photonk");
			b.addNode("jdbcUser","sa");
			b.addNode("jdbcPassword","");
			b.addNode("useImageMagick", "false");
			config = b.getRoot();
		}

		// process form submission
		String base;
		String thumbCache;
		String jdbcDriver;
		String jdbcConnection;
		String jdbcUser;
		String jdbcPassword;
		if(!submit)
		{
			// render form
			IHDSNode c = config.getFirstNode("/config");

			base = (String)c.getFirstValue("base");
			thumbCache = (String)c.getFirstValue("thumbCache");
			jdbcDriver = (String)c.getFirstValue("jdbcDriver");
			jdbcConnection = (String)c.getFirstValue("jdbcConnection");
			jdbcUser = (String)c.getFirstValue("jdbcUser");
			jdbcPassword = (String)c.getFirstValue("jdbcPassword");
		}
		else
		{
			String name = (String)params.getFirstValue("name");
			String desc = (String)params.getFirstValue("desc");
			String url = (String)params.getFirstValue("url");
			base = (String)params.getFirstValue("base");
			thumbCache = (String)params.getFirstValue("thumbCache");
			jdbcDriver = (String)params.getFirstValue("jdbcDriver");
			jdbcConnection = (String)params.getFirstValue("jdbcConnection");
			jdbcUser = (String)params.getFirstValue("jdbcUser");
			jdbcPassword = (String)params.getFirstValue("jdbcPassword");
			// An unchecked checkbox sends no parameter, so absence maps to false and any value at
			// all to true.
			boolean useImageMagick = params.getFirstValue("useImageMagick")==null ? false : true;

			// update config
			HDSBuilder b = new HDSBuilder();
			b.importChildren(config);
			IHDSNode r = b.getRoot().getFirstNode("config");
			b.setCursor(r.getFirstNode("name"));
			b.setValue(name);
			b.setCursor(r.getFirstNode("desc"));
			b.setValue(desc);
			b.setCursor(r.getFirstNode("url"));
			b.setValue(url);
			b.setCursor(r.getFirstNode("base"));
			b.setValue(base);
			b.setCursor(r.getFirstNode("thumbCache"));
			b.setValue(thumbCache);
			b.setCursor(r.getFirstNode("jdbcDriver"));
			b.setValue(jdbcDriver);
			b.setCursor(r.getFirstNode("jdbcConnection"));
			b.setValue(jdbcConnection);
			b.setCursor(r.getFirstNode("jdbcUser"));
			b.setValue(jdbcUser);
			b.setCursor(r.getFirstNode("jdbcPassword"));
			b.setValue(jdbcPassword);
			b.setCursor(r.getFirstNode("useImageMagick"));
			b.setValue(useImageMagick);
			config = b.getRoot();
		}

		// check base and thumb cache validity
		boolean valid = true;
		// Validation errors from the directory and JDBC checks collect under one errors root, with
		// valid tracking whether any was added.
		HDSBuilder eb = new HDSBuilder ();
		eb.pushNode("errors");

		File baseFile = new File(base);
		// base has to be an existing directory that can be read, since it is the source of the
		// photos.
		if(!baseFile.exists()||!baseFile.isDirectory()||!baseFile.canRead())
		{
			eb.pushNode("error");
			eb.addNode("field","base");
			eb.addNode("text","must be a valid readable directory");
			eb.popNode();
			valid = false;
		}

		File thumbCacheFile = new File(thumbCache);
		// thumbCache has to be an existing directory that can be written, since thumbnails are
		// stored there.
		if(!thumbCacheFile.exists()||!thumbCacheFile.isDirectory()||!thumbCacheFile.canWrite())
		{
			eb.pushNode("error");
			eb.addNode("field","thumbCache");
			eb.addNode("text","must be a valid writable directory");
			eb.popNode();
			valid = false;
		}

		if(submit)
		{
			// check jdbc validity using jdbc connection supplied - and throw away!
			try
			{
				// The submitted settings are formatted into an rdbms config and transrepted to a
				// connection pool, and one connection is acquired and released to prove they work;
				// an NKFException becomes a jdbcDriver error carrying its deepest id and message,
				// while other exception types are not caught here.
				String dbConfig = String.format("<config><rdbms><jdbcDriver>%s</jdbcDriver><jdbcConnection>%s</jdbcConnection><user>%s</user><password>%s</password></rdbms></config>",jdbcDriver,jdbcConnection,jdbcUser,jdbcPassword);
				IAspectDBConnectionPool pool = (IAspectDBConnectionPool)aContext.transrept(dbConfig, IAspectDBConnectionPool.class);
				Connection conn = pool.acquireConnection();
				pool.releaseConnection(conn);
			}
			catch (NKFException e)
			{
				String id = e.getDeepestId();
				String message = e.getDeepestMessage();

				eb.pushNode("error");
				eb.addNode("field","jdbcDriver");
				eb.addNode("text",id+" "+message);
				eb.popNode();
				valid = false;
			}
		}

		if(valid)
		{
			// store config
			if(submit)
			{
				// The config is written only after all checks pass, converted to a DOM Document
				// for the pds store.
				Document d = (Document)aContext.transrept(config, Document.class);
				aContext.sink("pds:/photonk/config.xml", d);
			}

			// check for existing DB
			try
			{
				// A readable SETS table counts as an existing database and adds an existing marker
				// under errors; a failed probe on a plain display adds nothing.
				String query = "SELECT * FROM SETS;";
				Utils.wrappedQuery(query, aContext);
				eb.addNode("existing",null);
			}
			catch (NKFException e)
			{
				if(submit)
				{
					// db check in request valid
					// drop through to make db
					try
					{
						// On a submission a failed probe runs initialiseDatabase, which adds an
						// init marker on success and a jdbcDriver error on failure.
						INKFRequest req = aContext.createRequestToEndpoint("initialiseDatabase");
						aContext.issueRequestForResponse(req);
						eb.addNode("init",null);
					}
					catch (NKFException e2)
					{
						String id = e2.getDeepestId();
						String message = e2.getDeepestMessage();

						eb.pushNode("error");
						eb.addNode("field","jdbcDriver");
						eb.addNode("text",id+" "+message);
						eb.popNode();
						valid = false;
					}
				}
			}
		}

		// redisplay
		INKFRequest req = aContext.createRequest("active:xslt");
		req.addArgument("operator","res:/org/teldafen/photonk/view/cp/styleControlPanel.xsl");
		req.addArgumentByValue("operand",config);
		req.addArgumentByValue("errors",eb.getRoot());
		INKFResponseReadOnly r = aContext.issueRequestForResponse(req);
		aContext.createResponseFrom(r);
	}
}
