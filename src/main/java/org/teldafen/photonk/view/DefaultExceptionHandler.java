/*
 * Turns an NKFException received as the exception argument into an HTML fragment. It logs the
 * exception, then returns a div that holds a "title" div with the deepest id and a "desc" div with
 * the deepest message.
 */
package org.teldafen.photonk.view;

import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.nkf.NKFException;
import org.netkernel.layer0.representation.WrappedThrowable;
import org.netkernel.layer0.representation.impl.HDSBuilder;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;

public class DefaultExceptionHandler extends StandardAccessorImpl {

	public void onSource(INKFRequestContext aContext) throws Exception {
		
		// Any wrapped throwable other than an NKFException fails this cast with
		// ClassCastException.
		NKFException ex = (NKFException)((WrappedThrowable)aContext.source("arg:exception", WrappedThrowable.class)).getThrowable();

		aContext.logRaw(1, ex.toString());
				
		String id = ex.getDeepestId();
		String msg = ex.getDeepestMessage();
		
		HDSBuilder b = new HDSBuilder();
		b.pushNode("div");
			b.pushNode("div", id);				
				b.addNode("@class", "title");
			b.popNode();
			b.pushNode("div", msg);
				b.addNode("@class", "desc");
			b.popNode();
		aContext.createResponseFrom(b.getRoot());			
	}

}
