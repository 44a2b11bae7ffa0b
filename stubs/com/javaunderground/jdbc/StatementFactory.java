/*
 * Stand-in for com.javaunderground.jdbc (the debuggable statement library), which no registry
 * serves: statements are prepared by the JDBC driver itself, with no debug output.
 */
package com.javaunderground.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class StatementFactory {

	public static PreparedStatement getStatement(Connection connection, String sql, DebugLevel debug)
			throws SQLException {
		return connection.prepareStatement(sql);
	}
}
