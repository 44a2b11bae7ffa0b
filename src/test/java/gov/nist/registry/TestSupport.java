package gov.nist.registry;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts the programs as the README does, in their own JVM, and reads the databases they fill.
 * The roles are those of setup-database.sh.
 */
public class TestSupport {

	public static final String USER = "syslog", PASSWORD = "syslog", ADMIN = "syslog_admin";

	private static final List<Process> started = new ArrayList<Process>();

	static {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> started.forEach(Process::destroyForcibly)));
	}

	/** Starts mainClass and waits until it says it listens. */
	public static Process start(String mainClass, String... args) throws Exception {
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(mainClass);
		command.addAll(List.of(args));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		started.add(process);
		CountDownLatch listening = new CountDownLatch(1);
		Thread reader = new Thread(() -> {
			try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = out.readLine()) != null) {
					if (line.contains("listening"))
						listening.countDown();
				}
			} catch (Exception e) {
			}
		});
		reader.setDaemon(true);
		reader.start();
		if (!listening.await(60, TimeUnit.SECONDS))
			throw new IllegalStateException(mainClass + " did not start");
		Thread.sleep(500);
		return process;
	}

	/** Starts a collector on a new database of that name, and returns its port. */
	public static int startOnNewDatabase(String mainClass, String database) throws Exception {
		dropDatabase(database);
		int port = freePort();
		start(mainClass, url(database), USER, PASSWORD, ADMIN, "" + port);
		return port;
	}

	public static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static String url(String database) {
		return "jdbc:postgresql://localhost/" + database;
	}

	public static Connection connect(String database) throws SQLException {
		Properties p = new Properties();
		p.setProperty("user", USER);
		p.setProperty("password", PASSWORD);
		p.setProperty("stringtype", "unspecified");
		return DriverManager.getConnection(url(database), p);
	}

	public static void dropDatabase(String database) throws SQLException {
		try (Connection c = DriverManager.getConnection(url("postgres"), ADMIN, PASSWORD)) {
			c.createStatement().execute("DROP DATABASE IF EXISTS \"" + database + "\" WITH (FORCE)");
		}
	}

	/** The first column of the first row of query, or null when there is none. */
	public static String value(Connection c, String query) throws SQLException {
		ResultSet r = c.createStatement().executeQuery(query);
		return r.next() ? r.getString(1) : null;
	}

	public static int count(Connection c, String query) throws SQLException {
		return Integer.parseInt(value(c, "select count(*) from (" + query + ") q"));
	}

	/** Waits up to 20 s for query to give at least n rows, and returns their count. */
	public static int awaitRows(Connection c, String query, int n) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		int rows;
		while ((rows = count(c, query)) < n && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		return rows;
	}
}
