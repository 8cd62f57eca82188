/*
 * Checks the text index's image batch type without going through HTTP. The shared gallery is
 * started so the photos are scanned, then a Kernel built on the same install directory issues
 * active:photonkIndexImageBatch with one image id and returns the index document to check.
 */
package org.netkernel.standin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.layer0.representation.impl.HDSPredicateFactory;
import org.teldafen.photonk.Gallery;

/** The text index's batch types, which no page reaches: issued in-process as module.xml joins them. */
class IndexBatchTest
{
	@Test
	void theImageBatchTypeGivesTheImagesIndexDocument() throws Exception
	{
		Gallery.start();
		Kernel kernel = new Kernel(Gallery.root.resolve("install").toString());
		String tower = Gallery.imageId("TallTower.jpg");
		Request request = new Request("active:photonkIndexImageBatch", null, null);
		request.addArgumentByValue("operand", tower);
		IHDSNode item = (IHDSNode)kernel.issue(request, new Exchange(new HashMap<String, Object>(), new ArrayList<String[]>(), "")).mRepresentation;
		// The first field holds the image id prefixed with I, and the name field holds the name
		// split at its capital, so TallTower becomes Tall Tower.
		assertEquals("I" + tower, item.getFirstValue("/item/field/value"));
		assertEquals("Tall Tower", item.getNodes("/item/field").filter(HDSPredicateFactory.namedChildEquals("name", "name")).getFirstValue("value"));
	}
}
