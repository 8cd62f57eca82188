// Stand-in for the feed representation of an outside module (see README): a ROME feed, written out as RSS.
package org.pinkypipes.aspect;

import com.sun.syndication.feed.synd.SyndFeed;
import com.sun.syndication.io.SyndFeedOutput;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.netkernel.layer0.representation.IBinaryStreamRepresentation;

public class FeedAspect implements IBinaryStreamRepresentation
{
	private final SyndFeed mFeed;

	public FeedAspect(SyndFeed aFeed)
	{
		mFeed = aFeed;
	}

	public void write(OutputStream aStream) throws IOException
	{
		try
		{
			Writer writer = new OutputStreamWriter(aStream, "UTF-8");
			new SyndFeedOutput().output(mFeed, writer);
			writer.flush();
		}
		catch (com.sun.syndication.io.FeedException e)
		{
			throw new IOException(e);
		}
	}
}
