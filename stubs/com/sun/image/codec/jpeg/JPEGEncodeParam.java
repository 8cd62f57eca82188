// Stand-in for the JDK's removed JPEG codec (see README): the quality to encode at.
package com.sun.image.codec.jpeg;

public class JPEGEncodeParam
{
	float mQuality = 0.75f;

	public void setQuality(float aQuality, boolean aForceBaseline)
	{
		mQuality = aQuality;
	}
}
