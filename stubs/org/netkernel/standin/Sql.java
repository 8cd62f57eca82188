// Part of the NetKernel host stand-in (see README): active:sqlQuery, sqlUpdate, sqlBatch and
// sqlBooleanQuery over JDBC, on the connection that res:/etc/ConfigRDBMS.xml describes; a pool per configuration.
package org.netkernel.standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import org.netkernel.layer0.representation.IHDSNode;
import org.netkernel.layer0.representation.impl.HDSBuilder;
import org.netkernel.rdbms.representation.IAspectDBConnectionPool;

final class Sql
{
	static Object serve(Context aContext, String aName) throws Exception
	{
		IAspectDBConnectionPool pool = (IAspectDBConnectionPool)aContext.source("res:/etc/ConfigRDBMS.xml", IAspectDBConnectionPool.class);
		Connection connection = pool.acquireConnection();
		try (Statement statement = connection.createStatement())
		{
			if (aName.equals("sqlBatch"))
			{
				for (Object sql : ((IHDSNode)aContext.source("arg:operand", IHDSNode.class)).getValues("/batch/sql"))
				{
					statement.addBatch((String)sql);
				}
				statement.executeBatch();
				return null;
			}
			String sql = (String)aContext.source("arg:operand", String.class);
			if (aName.equals("sqlUpdate"))
			{
				statement.execute(sql);
				return null;
			}
			ResultSet rows = statement.executeQuery(sql);
			if (aName.equals("sqlBooleanQuery"))
			{
				return rows.next();
			}
			ResultSetMetaData columns = rows.getMetaData();
			HDSBuilder result = new HDSBuilder();
			result.pushNode("resultset");
			while (rows.next())
			{
				result.pushNode("row");
				for (int i = 1; i <= columns.getColumnCount(); i++)
				{
					result.addNode(columns.getColumnLabel(i), rows.getObject(i));
				}
				result.popNode();
			}
			return result.getRoot();
		}
		finally
		{
			pool.releaseConnection(connection);
		}
	}

	/** The pool for a configuration (config/rdbms/...); made, and kept, once a first connection succeeds. */
	static IAspectDBConnectionPool pool(Map<String, IAspectDBConnectionPool> aPools, IHDSNode aConfig) throws Exception
	{
		IHDSNode rdbms = aConfig.getFirstNode("/config/rdbms");
		String key = rdbms.getFirstValue("jdbcDriver") + " " + rdbms.getFirstValue("jdbcConnection") + " " + rdbms.getFirstValue("user") + " " + rdbms.getFirstValue("password");
		IAspectDBConnectionPool pool = aPools.get(key);
		if (pool == null)
		{
			Class.forName((String)rdbms.getFirstValue("jdbcDriver"));
			pool = new Pool((String)rdbms.getFirstValue("jdbcConnection"), (String)rdbms.getFirstValue("user"), (String)rdbms.getFirstValue("password"));
			pool.releaseConnection(pool.acquireConnection());
			aPools.put(key, pool);
		}
		return pool;
	}

	/**
	 * Unlike the pool NetKernel builds from a ConfigRDBMS document, which is bounded by its
	 * poolSize setting, this pool has no upper limit. Each acquire that finds no idle connection
	 * opens a new one. Released connections are kept for reuse with no cap or timeout, and a
	 * closed one is only replaced when it next comes off the idle stack.
	 */
	private static class Pool implements IAspectDBConnectionPool
	{
		private final String mUrl;
		private final String mUser;
		private final String mPassword;
		private final Deque<Connection> mIdle = new ArrayDeque<Connection>();

		Pool(String aUrl, String aUser, String aPassword)
		{
			mUrl = aUrl;
			mUser = aUser;
			mPassword = aPassword;
		}

		public synchronized Connection acquireConnection() throws SQLException
		{
			Connection connection = mIdle.poll();
			return connection == null || connection.isClosed() ? DriverManager.getConnection(mUrl, mUser, mPassword) : connection;
		}

		public synchronized void releaseConnection(Connection aConnection)
		{
			mIdle.push(aConnection);
		}
	}
}
