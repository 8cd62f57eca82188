// Stand-in for the JDK's removed JPEG codec (see README): encodes through ImageIO at the quality asked for.
package com.sun.image.codec.jpeg;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class JPEGImageEncoder
{
	private final OutputStream mStream;
	private JPEGEncodeParam mParam = new JPEGEncodeParam();

	JPEGImageEncoder(OutputStream aStream)
	{
		mStream = aStream;
	}

	/**
	 * aImage is ignored here: each call gives a fresh param at quality 0.75, whereas the JDK codec
	 * fitted its defaults to the image.
	 */
	public JPEGEncodeParam getDefaultJPEGEncodeParam(BufferedImage aImage)
	{
		return new JPEGEncodeParam();
	}

	public void setJPEGEncodeParam(JPEGEncodeParam aParam)
	{
		mParam = aParam;
	}

	public void encode(BufferedImage aImage) throws IOException
	{
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
		ImageWriteParam param = writer.getDefaultWriteParam();
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionQuality(mParam.mQuality);
		ImageOutputStream out = ImageIO.createImageOutputStream(mStream);
		writer.setOutput(out);
		writer.write(null, new IIOImage(aImage, null, null), param);
		out.flush();
		writer.dispose();
	}
}
