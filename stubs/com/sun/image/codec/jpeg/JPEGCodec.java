// Stand-in for the JDK's removed JPEG codec (see README): encoders that write through ImageIO.
package com.sun.image.codec.jpeg;

import java.io.OutputStream;

public class JPEGCodec
{
	public static JPEGImageEncoder createJPEGEncoder(OutputStream aStream)
	{
		return new JPEGImageEncoder(aStream);
	}
}
