package org.teldafen.photonk.datalayer;

import org.netkernel.layer0.nkf.INKFRequest;
import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.nkf.INKFRequestReadOnly;
import org.netkernel.layer0.nkf.INKFResponseReadOnly;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;

/**
 * Provides a layer of security between the actual implementations and the front
 * end. Every implementation needs to go through here.
 * 
 *  Users with locked accounts and non-logged users see the images accordingly.
 *
 */
public class DataLayerMultiplexer extends StandardAccessorImpl
   {

   /**
    * Dispatches on the source argument (filesystem, set or search). Any other value throws at the
    * end.
    */
   public void onSource(INKFRequestContext aContext) throws Exception
      {
      INKFRequestReadOnly thisReq = aContext.getThisRequest();
      String path = thisReq.getArgumentValue("path");
      String source = thisReq.getArgumentValue("source");
      
      // read the users status
      IHDSNode loginStatus = (IHDSNode)aContext.source("session:loginStatus",IHDSNode.class);
      String username = Utils.getUsername(loginStatus);
      
      if(source.equals("filesystem"))
    	  {
    	  // A user passes only if a USERS row with TYPE of at least 1 exists for the name. No row
    	  // means EX_SECURITY. A null username reaches String.format as null and is written as the
    	  // text null.
    	  String query = String.format("SELECT TYPE FROM USERS WHERE USERNAME='%s' AND TYPE>=1;",escapeSql(username));
          IHDSNode reply = Utils.wrappedQuery(query, aContext);
          boolean locked = (reply.getNodes("/resultset/row").size()==0);
          if(locked)
        	  throw aContext.createFormattedException("EX_SECURITY",null,null,null,/* MessageArguments */new Object[0]);
	      INKFRequest req = aContext.createRequestToEndpoint("folderAccessor");// force the use of a particular endpoint
	      req.addArgument ("path", path);
	      INKFResponseReadOnly resp = aContext.issueRequestForResponse(req);
	      aContext.createResponseFrom(resp);
	      return;
	      }
      if(source.equals("set"))
	      {
	      // The set source skips the USERS check. The username, which may be null, is forwarded to
	      // setAccessor instead.
	      INKFRequest req = aContext.createRequestToEndpoint("setAccessor");// force the use of a particular endpoint
		  req.addArgument ("path", path);
		  req.addArgument ("username", username);		  
		  INKFResponseReadOnly resp = aContext.issueRequestForResponse(req);
		  aContext.createResponseFrom(resp);
	      return;
	      }
      if(source.equals("search"))
	      {
	      // Get the level - search only for registered and members
		  String query = String.format("SELECT TYPE FROM USERS WHERE USERNAME='%s' AND TYPE>=1;",escapeSql(username));
		  IHDSNode reply = Utils.wrappedQuery(query, aContext);
		  boolean locked = (reply.getNodes("/resultset/row").size()==0);
		  if(locked)
		  	  throw aContext.createFormattedException("EX_SECURITY",null,null,null,/* MessageArguments */new Object[0]);
		  
		  // Search
	      INKFRequest req = aContext.createRequest("active:photonkSearch");
		  // The search terms are read from the session:/search resource, not from this request's
		  // arguments.
		  req.addArgument("operand","session:/search");
		  INKFResponseReadOnly resp = aContext.issueRequestForResponse(req);
		  aContext.createResponseFrom (resp);
	      return;
	      }
      
      throw new Exception("Source "+source+" not recognized");
      }

   // doubles single quotes so the value stays inside an SQL string literal
   private static String escapeSql(String aValue)
      {
      return aValue == null ? null : aValue.replace("'", "''");
      }

   }
