package org.teldafen.photonk.datalayer;

import org.netkernel.layer0.nkf.INKFRequest;
import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.nkf.INKFRequestReadOnly;
import org.netkernel.layer0.nkf.INKFResponse;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.layer0.representation.impl.HDSBuilder;
import org.netkernel.layer0.util.XMLUtils;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;
import org.w3c.dom.Document;

/**
 * Front end to allow updating the hit count for certain images via lazy
 * pings from the front end.
 */
public class HitCountAccessor extends StandardAccessorImpl
   {

   /**
    * One hour in milliseconds: 60*60*1000 = 3,600,000.
    */
   private static final long HOUR = 60*60*1000;
   private static Document sDummyResponse;
   
   /**
    * The document is built once and shared by every hitCounter response. If building fails, the
    * stack trace is printed and sDummyResponse stays null.
    */
   static
      {
      try
         {
         sDummyResponse = XMLUtils.newDocument();
         sDummyResponse.appendChild(sDummyResponse.createElement("div"));
         }
      catch (Exception e)
         {
         e.printStackTrace();
         }
      
      }
   
   public void onSource(INKFRequestContext aContext) throws Exception
      {
	  String activeType = aContext.getThisRequest().getArgumentValue("type");
	  
	  // Update the ClickCount of the image whose id is given
	  if(activeType.equals("hitCounter"))
	      {	  
	      // Launch an active:hitCounterAsync
		  INKFRequest req = aContext.createRequest("active:hitCounterAsync");
		  req.addArgument ("id",aContext.getThisRequest().getArgumentValue("id"));
		  // The count runs asynchronously, so the ping returns without waiting for it. The
		  // response expires after an hour, and repeat pings for the same id may be answered from
		  // cache in the meantime.
		  aContext.issueAsyncRequest (req);
		  INKFResponse resp = aContext.createResponseFrom (sDummyResponse);
		  resp.setExpiry (1, System.currentTimeMillis() + HOUR);
	      }
	  // Count a view of the image, at most once an hour per user
	  else
		  {
		  INKFRequestReadOnly thisReq = aContext.getThisRequest();
		  String id = thisReq.getArgumentValue("id");
		  Long imageId;
		  // An empty id does nothing and creates no response. A non-numeric id throws
		  // NumberFormatException.
		  if(id.length()>0)// avoid exception if id is empty
     	  	imageId = Long.parseLong(id);
		  else
			imageId = null;
		  
		  if(imageId!=null)
			{
			// Who is requesting?
		    IHDSNode loginStatus = (IHDSNode)aContext.source("session:loginStatus",IHDSNode.class);
		    String username = Utils.getUsername(loginStatus);
		    String escapedUsername = username == null ? null : username.replace("'", "''");
		    
	        // not viewed yet?
	  	    String query = String.format("SELECT TIME FROM VIEWS WHERE IMAGE=%s AND USERNAME='%s' AND DATEDIFF('HOUR',TIME,CURRENT_TIMESTAMP())<1",imageId,escapedUsername);
	        INKFRequest req = aContext.createRequest("active:sqlBooleanQuery");
	        req.addArgumentByValue("operand",query);
	        boolean isViewed = (Boolean)aContext.issueRequest(req);
	        
	        // no? increase the count
	  	    if(!isViewed)
	  		    {
	            query = String.format("INSERT INTO VIEWS VALUES ( %s, '%s', CURRENT_TIMESTAMP() );", imageId, escapedUsername);
	            String imageUpdateQuery = String.format("UPDATE IMAGES SET VIEWS=VIEWS+1 WHERE ID=%s;",imageId);
	        
	            // The VIEWS insert and the count increment are sent together in one batch call.
	            HDSBuilder builder = new HDSBuilder();
	            builder.pushNode("batch");
	            builder.addNode("sql",query);
	            builder.addNode("sql",imageUpdateQuery);
					
	            Utils.batch(builder.getRoot(), aContext);
	  		    }
		  	}
	  	}
      }

   }
