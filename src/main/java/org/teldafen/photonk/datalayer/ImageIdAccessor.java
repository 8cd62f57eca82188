/*
 * Resolves a numeric image id to its stored folder path and filename, then answers with whatever
 * the imageAccessor endpoint returns for that path, passing the caller's image-type argument
 * along.
 */
package org.teldafen.photonk.datalayer;

import org.netkernel.layer0.nkf.INKFRequest;
import org.netkernel.layer0.nkf.INKFRequestContext;
import org.netkernel.layer0.nkf.INKFResponseReadOnly;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.module.standard.endpoint.StandardAccessorImpl;

public class ImageIdAccessor extends StandardAccessorImpl {
    public void onSource(INKFRequestContext aContext) throws Exception {
        // resolve the image id to its path, then delegate to the image accessor
        String id = aContext.getThisRequest().getArgumentValue("id");
        // Long.parseLong throws for a non-numeric id, so only a number reaches the query text.
        String query = String.format("SELECT PATH,FILENAME FROM IMAGES,FOLDERS WHERE IMAGES.ID=%d AND IMAGES.FOLDER=FOLDERS.ID;", Long.parseLong(id));
        IHDSNode resultRow = Utils.wrappedQuery(query, aContext).getFirstNode("/resultset/row");

        // When no row matches, no response is created here.
        if (resultRow != null) {
            // Stored folder paths end in a slash, so plain concatenation forms the path relative
            // to the base folder.
            String path = (String) resultRow.getFirstValue("PATH") + (String) resultRow.getFirstValue("FILENAME");

            INKFRequest req = aContext.createRequestToEndpoint("imageAccessor");
            // "arg:image-type" forwards this request's own image-type argument rather than a
            // literal value.
            req.addArgument("image-type", "arg:image-type");
            req.addArgument("path", path);
            INKFResponseReadOnly resp = aContext.issueRequestForResponse(req);
            aContext.createResponseFrom(resp);
            }
        }
    }
