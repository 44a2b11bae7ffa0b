package gov.nist.registry.syslog;

import gov.nist.registry.syslog.cooked.element.EntryElement;
import gov.nist.registry.syslog.cooked.element.IamElement;
import gov.nist.registry.syslog.cooked.element.PathElement;
import gov.nist.registry.syslog.cooked.element.SyslogMessage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/**
 * The PostgreSQL connection of a collector. The database is given as a JDBC connection URL or as
 * a bare name on this machine; one that does not exist is created through the admin user, who
 * logs in with the same password.
 */
public class SyslogDatabase {

	private static final String LOCAL_URL = "jdbc:postgresql://localhost/";

	private Connection database;

	private String databaseName;

	public SyslogDatabase(String nameOrUrl, String user, String password, String adminUser) throws SQLException,
			ClassNotFoundException {
		Class.forName("org.postgresql.Driver");
		String url = nameOrUrl.startsWith("jdbc:") ? nameOrUrl : LOCAL_URL + nameOrUrl;
		String name = url.substring(url.lastIndexOf('/') + 1);
		databaseName = name.indexOf('?') == -1 ? name : name.substring(0, name.indexOf('?'));
		try {
			database = connect(url, user, password);
		} catch (SQLException e) {
			// 3D000: the database does not exist
			if (!"3D000".equals(e.getSQLState()))
				throw e;
			Connection admin = connect(url.substring(0, url.lastIndexOf('/') + 1) + "postgres", adminUser, password);
			try {
				admin.createStatement().execute("CREATE DATABASE " + quote(databaseName) + " OWNER " + quote(user));
			} finally {
				admin.close();
			}
			database = connect(url, user, password);
		}
	}

	// Strings are sent untyped, so that they compare with TIMESTAMP columns.
	private static Connection connect(String url, String user, String password) throws SQLException {
		Properties properties = new Properties();
		properties.setProperty("user", user);
		properties.setProperty("password", password);
		properties.setProperty("stringtype", "unspecified");
		return DriverManager.getConnection(url, properties);
	}

	private static String quote(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}

	public Connection getDatabase() {
		return database;
	}

	/**
	 * The bare name of the database, without host nor parameters.
	 */
	public String getDatabaseName() {
		return databaseName;
	}

	/**
	 * Whether name is this connection's database and holds the syslog tables.
	 */
	public boolean ifDatabaseExist(String name) throws SQLException {
		return name.equals(databaseName) && ifTableExist(SyslogMessage.DB_SYS);
	}

	public boolean ifTableExist(String table) throws SQLException {
		PreparedStatement ps = database.prepareStatement("select count(*) from pg_tables where tablename = ?");
		ps.setString(1, table);
		ResultSet result = ps.executeQuery();
		result.next();
		boolean exist = result.getInt(1) > 0;
		ps.close();
		return exist;
	}

	/**
	 * Creates the path, iam, entry and syslog_message tables, in the order of their foreign keys.
	 */
	public void createSyslogTables() throws SQLException {
		Statement st = database.createStatement();
		PathElement.CreateTable(st);
		IamElement.CreateTable(st);
		EntryElement.CreateTable(st);
		SyslogMessage.CreateTable(st);
		st.close();
	}
}
