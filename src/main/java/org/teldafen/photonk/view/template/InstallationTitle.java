/*
 * Reads the installation's name and description from pds:/photonk/config.xml and returns them as
 * two classed divs, "title" and "desc", inside a wrapper div.
 */
package org.teldafen.photonk.view.template;

import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.layer0.representation.impl.HDSBuilder;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;

public class InstallationTitle extends StandardAccessorImpl{
		@Override
		public void onSource(INKFRequestContext aContext) throws Exception {
			IHDSNode pdsState = (IHDSNode)aContext.source("pds:/photonk/config.xml", IHDSNode.class);
			String title = pdsState.getFirstValue("/config/name").toString();
			String desc = pdsState.getFirstValue("/config/desc").toString();
		
			HDSBuilder b = new HDSBuilder();
			b.pushNode("div");
			// The value passed to pushNode becomes the div's text, and the following addNode sets
			// the class on that same div.
			b.pushNode("div", title);
				b.addNode("@class", "title");
			b.popNode();
			b.pushNode("div", desc);	
				b.addNode("@class", "desc");
			b.popNode();
			aContext.createResponseFrom(b.getRoot());
		}	
}
