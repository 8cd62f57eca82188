// Stand-in for the JDK's removed JPEG codec (see README): metadata-extractor's JpegMetadataReader names
// this type in one of its readMetadata overloads, so the compiler needs it; nothing here uses it.
package com.sun.image.codec.jpeg;

public interface JPEGDecodeParam
{
}
