// Stand-in for NetKernel's database connection pool (the host's API, see README).
package org.netkernel.rdbms.representation;

import java.sql.Connection;
import java.sql.SQLException;

public interface IAspectDBConnectionPool
{
	Connection acquireConnection() throws SQLException;
	void releaseConnection(Connection aConnection);
}
