/*
 * Serves the sign-in endpoint: from the HTTP parameters it either shows a sign-in form, checks
 * submitted credentials against the USERS table, or signs the user out. onSource picks the branch,
 * and the session:loginStatus resource is the shared state that onSubmit writes and onSignout
 * deletes. The redirect parameter is carried through the form's hidden field, so a later submit
 * can send the user back to the page they asked for, limited by localRedirect.
 */
package org.teldafen.photonk.view.signin;

import java.net.URI;
import java.net.URISyntaxException;

import org.netkernel.layer0.nkf.INKFRequest;
import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.layer0.representation.impl.HDSBuilder;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;
import org.teldafen.photonk.datalayer.Utils;

public class SigninSubmitAccessor extends StandardAccessorImpl{

	@Override
	public void onSource(INKFRequestContext aHelper) throws Exception {
		IHDSNode params = (IHDSNode)aHelper.source("httpRequest:/params", IHDSNode.class);
		String username = (String)params.getFirstValue("username");
		String password = (String)params.getFirstValue("password");	
		// A force parameter only has to be present, even with an empty value, and it wins even
		// when credentials are also sent.
		boolean force = (params.getFirstNode("force") != null);
		// Both fields must be present; if only one is sent, the request is handled as though no
		// credentials were submitted.
		boolean submit = (username != null && password != null);
				
		if (force) {
			onChallenge(null, aHelper);
			return;
		}
		
		if (submit) {
			onSubmit(username, password, aHelper);
		} else {
			// Without credentials the endpoint toggles: an existing session signs out, and no
			// session gets the form.
			boolean signedin = aHelper.exists("session:loginStatus");
			if (signedin) {
				onSignout(aHelper);
			} else {
				onChallenge(null, aHelper);
			}
		}
	}
	
	private void onSignout(INKFRequestContext aContext)
	throws Exception {
		aContext.delete("session:loginStatus");
		
		INKFRequest req = aContext.createRequestToEndpoint("photonk:home");
		aContext.sink("httpResponse:/redirect", req.getIdentifier());
		// The redirect carries the outcome, so the body is just an empty div.
		aContext.createResponseFrom("<div/>");
	}
	
	private void onSubmit(String aUsername, String aPassword, INKFRequestContext aHelper)
	throws Exception{
		// Quotes are doubled so the values stay inside their SQL string literals
		String query = String.format("SELECT * FROM USERS WHERE USERNAME='%s' AND PASSWORD='%s';", aUsername.replace("'", "''"), aPassword.replace("'", "''"));
		IHDSNode loginRows = Utils.wrappedQuery(query, aHelper);
		
		// Any returned row counts as a match, and the following reads take TYPE and NAME from the
		// first row only.
		boolean success = (loginRows.getNodes("/resultset/row").size() > 0);
		
		if (success) {
			Object type = loginRows.getFirstValue("/resultset/row/TYPE");
			Object name = loginRows.getFirstValue("/resultset/row/NAME");
			
			HDSBuilder status = new HDSBuilder();
			status.addNode("username", aUsername);
			status.addNode("name", name);
			status.addNode("type", type);			
			// The stored tree holds username, name and type, which other views read from
			// session:loginStatus.
			aHelper.sink("session:loginStatus", status.getRoot());	
			// Once signed in, redirect to the requested page;
			String redirect = (String)aHelper.source("httpRequest:/param/redirect", String.class);
			aHelper.sink("httpResponse:/redirect", localRedirect(redirect, aHelper));
			aHelper.createResponseFrom("<div/>");			
		} else {
			// On failure the form is rendered again with the message shown above the fields.
			onChallenge("Login Failed", aHelper);
		}
	}
	
	/**
	 * Returns the requested target only if it is relative or has the same scheme and authority as
	 * this request; null, unparseable or foreign targets resolve to the home endpoint.
	 */
	private String localRedirect(String aRedirect, INKFRequestContext aHelper)
	throws Exception {
		if (aRedirect != null) {
			try {
				URI target = new URI(aRedirect);
				// A relative reference such as "/album/3" has neither a scheme nor an authority
				// and is returned unchanged.
				if (target.getScheme() == null && target.getRawAuthority() == null) {
					return aRedirect;
				}
				URI request = new URI((String)aHelper.source("httpRequest:/url", String.class));
				if (target.getScheme() != null && target.getRawAuthority() != null
						&& target.getScheme().equalsIgnoreCase(request.getScheme())
						&& target.getRawAuthority().equalsIgnoreCase(request.getRawAuthority())) {
					return aRedirect;
				}
			} catch (URISyntaxException e) {
				// fall through to the home page
			}
		}
		return aHelper.createRequestToEndpoint("photonk:home").getIdentifier();
	}
	
	private void onChallenge(String aMessage, INKFRequestContext aHelper)
	throws Exception{
		HDSBuilder b = new HDSBuilder();
		b.pushNode("div");
		b.addNode("@class", "signinPanel");
		b.addNode("@xmlns:xrl", "http://netkernel.org/xrl");
				
		b.pushNode("form");
		// The empty action is filled in by the xrl resolve of meta:photonk:signin, whose path
		// points back to this attribute.
		b.addNode("@action", "");
		Utils.addXRLResolve(b, "../@action", "meta:photonk:signin");
		b.addNode("@method", "post");

		if (aMessage != null) {
			b.addNode("div", aMessage);
		}
		// Copying the incoming redirect into a hidden field lets onSubmit read it again when the
		// form is posted.
		String redirect = (String)aHelper.source("httpRequest:/param/redirect", String.class);
		b.pushNode("input");
			b.addNode("@type", "hidden");
			b.addNode("@name", "redirect");
			b.addNode("@value", redirect);
		b.popNode();
		
		b.addNode("span", "username:");
		b.pushNode("input");
		b.addNode("@name", "username");
		b.popNode();
		
		b.addNode("br", "");
		
		b.addNode("span", "password:");
		b.pushNode("input");
		b.addNode("@type", "password");
		b.addNode("@name", "password");
		b.popNode();
		
		b.addNode("br", "");
		
		b.pushNode("input");
		b.addNode("@type", "submit");
		b.addNode ("@value", "signin");
		b.popNode();
		
		b.popNode();
		
		b.popNode();
		
		aHelper.createResponseFrom(b.getRoot());		
	}
}
