/*
 * Shows, validates and saves one row of the USERS table, keyed by the id argument, where an empty
 * id means a new user. A request with no form parameters renders the form through
 * styleEditUser.xsl, either from an empty resultset or from the stored row plus its ID. A
 * submission either cancels, deletes, redisplays the form with an errors tree, or writes the row.
 * Every branch that leaves the page goes through cutAndRedirect, which cuts the photonk:users
 * golden thread that ManageUsersWidget attaches and then redirects to home.
 */
package org.teldafen.photonk.view.admin;

import org.netkernel.layer0.nkf.INKFRequest;
import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.nkf.INKFRequestReadOnly;
import org.netkernel.layer0.nkf.INKFResponseReadOnly;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.layer0.representation.impl.HDSBuilder;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;
import org.netkernel.rdbms.util.RDBMSUtil;
import org.teldafen.photonk.datalayer.Utils;

public class EditUser extends StandardAccessorImpl
{
	public void onSource(INKFRequestContext aContext) throws Exception
	{
		INKFRequestReadOnly thisRequest = aContext.getThisRequest();
		String id = thisRequest.getArgumentValue("id");
		// An empty id selects the create path; otherwise id is the username of the row being
		// edited and stays the key of the UPDATE and DELETE whatever username the form submits.
		boolean isNew = id.length()==0;

		IHDSNode loginStatus = (IHDSNode)aContext.source("session:loginStatus", IHDSNode.class);
		String currentUser = Utils.getUsername(loginStatus);
		boolean isAdmin = Utils.isAdmin(loginStatus);
		// Admins may edit any row, and anyone else only the row whose id equals their own session
		// username; all other callers get EX_SECURITY before anything is read or written.
		boolean access = isAdmin || currentUser.equals(id);
		if(!access)
			throw aContext.createFormattedException("EX_SECURITY", null, null, null, new Object[0]);

		// set page title
		String title = "Edit " + (isNew?"New User":id);
		aContext.sink("scratch:title",title);

		IHDSNode params = (IHDSNode)aContext.source("httpRequest:/params", IHDSNode.class);

		// Any form parameter at all marks a submission; an empty parameter set means the form is
		// being shown for the first time.
		if(params.getChildren().length > 0)
		{
			String name = (String)params.getFirstValue("name");
			String username = (String)params.getFirstValue("username");
			String password = (String)params.getFirstValue("password");
			String type = (String)params.getFirstValue("type");
			String submit = (String)params.getFirstValue("submit");

			// The submit value names the button pressed: cancel and delete both leave the page,
			// and any other value saves.
			if(submit.equals("cancel"))
			{
				// cut golden thread and redirect to user list
				cutAndRedirect(aContext);
			}
			else if(submit.equals("delete"))
			{
				// delete user and redirect to user list
				String update = String.format("DELETE FROM USERS WHERE USERNAME='%s';",RDBMSUtil.inEscape(id));
				Utils.update(update, aContext);
				cutAndRedirect(aContext);
			}
			else 
			{
				// store values, check validity
				boolean valid = true;
				// Each failed check appends an error node holding the field and a message under
				// one errors root, so several problems are reported together; valid records
				// whether any was added.
				HDSBuilder b = new HDSBuilder();
				b.pushNode("errors");
				if(name.length()==0)
				{
					b.pushNode("error");
					b.addNode("field","name");
					b.addNode("text","name must be set");
					b.popNode();
					valid = false;
				}
				if(password.length()==0)
				{
					b.pushNode("error");
					b.addNode("field","password");
					b.addNode("text","password must be set");
					b.popNode();
					valid = false;
				}
				if(username.length()==0)
				{
					b.pushNode("error");
					b.addNode("field","username");
					b.addNode("text","username must be set");
					b.popNode();
					valid = false;
				}
				// Only a new user is checked for a clash: creating 'bob' when a USERS row with
				// USERNAME 'bob' exists adds a second username error. An edit cannot clash, since
				// the UPDATE below never sets USERNAME.
				if(isNew)
				{
					String existsQuery = String.format("SELECT * FROM USERS WHERE USERNAME='%s';", RDBMSUtil.inEscape(username));
					IHDSNode existsRow = Utils.wrappedQuery(existsQuery, aContext);
					if(existsRow.getNodes("/resultset/row").size()>0)
					{
						b.pushNode("error");
						b.addNode("field","username");
						b.addNode("text","username already exists");
						b.popNode();
						valid = false;
					}
				}
				b.popNode();

				if(valid)
				{
					// insert/update and redirect to user list
					// only an admin sets a type; anyone else keeps their own (not signed in: the guest's, 0)
					if(!isAdmin)
						type = loginStatus==null ? "0" : loginStatus.getFirstValue("type").toString();
					// Escaping happens only on this save path, just before the values are spliced
					// into SQL, so the redisplay branch still shows the raw text that was typed.
					name = RDBMSUtil.inEscape(name);
					username = RDBMSUtil.inEscape(username);
					password = RDBMSUtil.inEscape(password);
					type = RDBMSUtil.inEscape(type);

					String update;
					// The positional INSERT supplies values in the order username, password, name,
					// type, which has to match the column order of USERS.
					if(isNew)
						update = String.format("INSERT INTO USERS VALUES ( '%s','%s','%s','%s');",username,password,name,type);
					else
						update = String.format("UPDATE USERS SET PASSWORD='%s', NAME='%s', TYPE='%s' WHERE USERNAME='%s';",password,name,type,RDBMSUtil.inEscape(id));
					Utils.update(update, aContext);
					cutAndRedirect(aContext);
				}
				else
				{
					// redisplay form with errors
					HDSBuilder data = new HDSBuilder();
					data.pushNode("resultset");
					data.pushNode("row");
					data.addNode("NAME",name);
					data.addNode("USERNAME",username);
					data.addNode("PASSWORD",password);
					data.addNode("TYPE",type);
					data.addNode("ID",id);
					data.popNode();
					data.popNode();

					INKFRequest req = aContext.createRequest("active:xslt");
					req.addArgument("operator","res:/org/teldafen/photonk/view/admin/styleEditUser.xsl");
					req.addArgumentByValue("operand",data.getRoot());
					req.addArgumentByValue("admin",isAdmin);
					req.addArgumentByValue("errors",b.getRoot());
					INKFResponseReadOnly resp = aContext.issueRequestForResponse(req);
					aContext.createResponseFrom(resp);
				}
			}
		}
		else
		{
			Object data;
			if(isNew)
			{
				data = "<resultset/>";
			}
			else
			{
				// edit existing
				String query = String.format("SELECT * FROM USERS WHERE USERNAME='%s';",RDBMSUtil.inEscape(id));
				// Takes the first row returned for that username and reads its columns into a
				// fresh tree below.
				IHDSNode userRow = Utils.wrappedQuery(query, aContext)
					.getFirstNode("/resultset/row");
	
				// rebuild with ID
				HDSBuilder b = new HDSBuilder();
				b.pushNode("resultset");
				b.pushNode("row");
				b.addNode("ID",id);
				b.addNode("USERNAME",userRow.getFirstValue("USERNAME"));
				b.addNode("NAME",userRow.getFirstValue("NAME"));
				b.addNode("PASSWORD",userRow.getFirstValue("PASSWORD"));
				b.addNode("TYPE",userRow.getFirstValue("TYPE"));
				b.popNode();
				b.popNode();
				data = b.getRoot();
			}
	
			INKFRequest req = aContext.createRequest("active:xslt");
			req.addArgument("operator","res:/org/teldafen/photonk/view/admin/styleEditUser.xsl");
			req.addArgumentByValue("admin",isAdmin);
			req.addArgumentByValue("operand",data);
			INKFResponseReadOnly resp = aContext.issueRequestForResponse(req);
			aContext.createResponseFrom(resp);
		}
	}

	/**
	 * Invalidates everything cached on photonk:users, then sinks the home endpoint's identifier as
	 * the HTTP redirect target; the empty div is the body sent along with the redirect.
	 */
	private void cutAndRedirect(INKFRequestContext aContext) throws Exception
	{
		Utils.cutGoldenThread("photonk:users",aContext);

		// redirect
		INKFRequest req = aContext.createRequestToEndpoint("photonk:home");
		aContext.sink("httpResponse:/redirect",req.getIdentifier());
		aContext.createResponseFrom("<div/>");
	}
}
