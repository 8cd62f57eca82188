/*
 * Assembles one image's stored metadata into a single tree. It runs two SQL queries: one for the
 * EXIF rows and one for the TAGS rows. The EXIF rows go under "exif", each given a readable NAME,
 * and the TAGS rows go under "tags". The response is then tied to the photonk:images golden
 * thread.
 */
package org.teldafen.photonk.datalayer;

import org.netkernel.layer0.nkf.INKFRequest;
import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.nkf.INKFResponseReadOnly;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.layer0.representation.impl.HDSBuilder;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;

public class ImageMetadataAccessor extends StandardAccessorImpl {
    public void onSource(INKFRequestContext aHelper) throws Exception {

        INKFRequest req;
        String query;

        String imageId = aHelper.getThisRequest().getArgumentValue("id");
        // Parsing the id up front makes a non-numeric id fail before any query is built.
        long imageIdValue = Long.parseLong(imageId);
        query = String.format("SELECT TAG,DIR,VALUE FROM IMAGEMETA WHERE IMAGE=%d;", imageIdValue);
        req = aHelper.createRequest("active:sqlQuery");
        req.addArgumentByValue("operand", query);
        req.setRepresentationClass(IHDSNode.class);

        IHDSNode exifdata = (IHDSNode) aHelper.issueRequest(req);

        query = String.format("SELECT * FROM TAGS WHERE IMAGE=%d;", imageIdValue);
        req = aHelper.createRequest("active:sqlQuery");
        req.addArgumentByValue("operand", query);
        req.setRepresentationClass(IHDSNode.class);

        IHDSNode tags = (IHDSNode) aHelper.issueRequest(req);

        HDSBuilder b = new HDSBuilder();
        b.pushNode("exif");
        b.importChildren(exifdata.getFirstNode("/resultset"));
        // Each imported row gets a NAME child looked up from its numeric TAG and DIR pair through
        // Utils.lookupExifTag.
        for (IHDSNode tag: b.getRoot().getNodes("/exif/row")) {
            int tagType = (Integer) tag.getFirstValue("TAG");
            int tagDir = (Integer) tag.getFirstValue("DIR");
            String tagName = Utils.lookupExifTag(tagType, tagDir);

            b.setCursor(tag);
            b.addNode("NAME", tagName);
            }

        // The cursor is moved back to the root so "tags" becomes a sibling of "exif" and not a
        // child of the last row.
        b.setCursor(b.getRoot());
        b.pushNode("tags");
        b.importChildren(tags.getFirstNode("/resultset"));
        b.popNode();

        INKFResponseReadOnly resp = aHelper.createResponseFrom(b.getRoot());
        // Utils.attachGoldenThread ties the response to the photonk:images golden thread before
        // the final response is created.
        resp = Utils.attachGoldenThread("photonk:images", resp, aHelper);
        aHelper.createResponseFrom(resp);
        }
    }
