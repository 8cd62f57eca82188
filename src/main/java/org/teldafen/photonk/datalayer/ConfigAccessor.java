/*
 * Reads the persisted settings from pds:/photonk/config.xml and turns them into one of two
 * configuration trees, chosen by the request identifier. The photonk tree copies base, thumbCache,
 * useImageMagick and url from the settings and adds four fixed image types. The RDBMS tree copies
 * the JDBC settings under an rdbms node. Any failure while reading or building is reported as a
 * not-initialised exception.
 */
package org.teldafen.photonk.datalayer;

import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.layer0.representation.impl.HDSBuilder;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;

/**
 * Builds the photonk configuration or the RDBMS configuration, depending on the
 * requested identifier, from the persisted photonk settings.
 */
public class ConfigAccessor extends StandardAccessorImpl
   {

   public void onSource(INKFRequestContext aContext) throws Exception
      {      
      try
         {
         IHDSNode pdsState = (IHDSNode)aContext.source
            ("pds:/photonk/config.xml",IHDSNode.class);
         HDSBuilder builder = new HDSBuilder();
		 // photonkConfig is tested first, so an identifier containing both names gets the photonk
		 // tree.
		 String identifier = aContext.getThisRequest().getIdentifier();
		 
		 // photonk configuration with the fixed image types
		 if(identifier.contains("photonkConfig"))
		 {	 
		   	builder.pushNode("config");
		   	
		   	builder.addNode("base",pdsState.getFirstValue("/config/base"));
		   	builder.addNode("thumbCache",pdsState.getFirstValue("/config/thumbCache"));
		   	builder.addNode("useImageMagick",pdsState.getFirstValue("/config/useImageMagick"));
            builder.addNode("url",pdsState.getFirstValue("/config/url"));

            builder.pushNode("types");
		   	builder.pushNode("type");
		   	builder.addNode("id","thumb");
		   	builder.addNode("quality","fast");
		   	// The thumb type is a 75 by 75 box with crop set to true, unlike the other sized
		   	// types.
		   	builder.addNode("maxWidth","75");
		   	builder.addNode("maxHeight","75");
		   	builder.addNode("compression","80");
		   	builder.addNode("crop","true");
		   	builder.popNode();
		   
		   	builder.pushNode("type");
		   	builder.addNode("id","medium");
		   	builder.addNode("quality","slow");
		   	builder.addNode("maxWidth","640");
		   	builder.addNode("maxHeight","640");
		   	builder.addNode("compression","80");
		   	builder.addNode("crop","false");
		   	builder.popNode();
		   
		   	builder.pushNode("type");
		   	builder.addNode("id","large");
		   	builder.addNode("quality","slow");
		   	// Large images are bounded by different limits per axis, 1680 wide and 1080 high, so
		   	// this box is not square.
		   	builder.addNode("maxWidth","1680");
		   	builder.addNode("maxHeight","1080");
		   	builder.addNode("compression","80");
		   	builder.addNode("crop","false");
		   	builder.popNode();
		   	
		   	builder.pushNode("type");
		   	builder.addNode("id","original");
		   	// Original has only a raw quality, with no size limits, compression or crop entries.
		   	builder.addNode("quality","raw");		   
		   	builder.popNode();
		 }
		 // RDBMS configuration for the data layer
		 else if(identifier.contains("ConfigRDBMS"))
		 {
	     	builder.pushNode("config");// use HDSBuilder to create the data layer configuration
	     	builder.pushNode("rdbms");
	     	builder.addNode("jdbcDriver",pdsState.getFirstValue("/config/jdbcDriver"));
	     	builder.addNode("jdbcConnection",pdsState.getFirstValue("/config/jdbcConnection"));
	        // The stored keys jdbcUser and jdbcPassword are written out under the names user and
	        // password.
	        builder.addNode("user",pdsState.getFirstValue("/config/jdbcUser"));
	        builder.addNode("password",pdsState.getFirstValue("/config/jdbcPassword"));
	        // The pool size is fixed here rather than read from the persisted settings.
	        builder.addNode("poolSize","4");
		 }
			
	     aContext.createResponseFrom (builder.getRoot());
         }
      catch (Exception e)
         {
         // The caught exception's cause is dropped, so callers see only the formatted
         // not-initialised error.
         throw aContext.createFormattedException("EX_PHOTONK_NOT_INITIALISED", "MSG_PHOTONK_NOT_INITIALISED", null, null, /*messageArguments*/ new Object[0]);
         }
      
      }

   }
