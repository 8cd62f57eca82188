// Stand-in for NetKernel's binary stream representation (the host's API, see README).
package org.netkernel.layer0.representation;

import java.io.IOException;
import java.io.OutputStream;

public interface IBinaryStreamRepresentation
{
	void write(OutputStream aStream) throws IOException;
}
