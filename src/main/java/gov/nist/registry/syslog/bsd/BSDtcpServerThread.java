package gov.nist.registry.syslog.bsd;

import gov.nist.registry.atna.ATNADatabase;
import gov.nist.registry.atna.messages.AuditMessage;
import gov.nist.registry.syslog.SyslogDatabase;
import gov.nist.registry.syslog.SyslogException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * BSDtcpServerThread Listen to the BSD tcp port and send data to the processing
 * thread which parse message and store records.
 */
public class BSDtcpServerThread extends Thread {

	private ServerSocket serverSocket = null;

	protected static final String StdDBName = "syslog";

	public Log log = LogFactory.getLog(getClass());

	protected int port;

	protected static String user;

	protected static String password;

	protected static String databaseName;

	protected static String rootUser;

	/**
	 * Static and shared, so the last constructed instance sets it for all.
	 */
	public static ATNADatabase AuditDatabase = null;

	/**
	 * This instance's own database; AuditDatabase takes it once the setup succeeds.
	 */
	private ATNADatabase ownDatabase = null;

	/**
	 * Caps how many characters are read from one connection; anything beyond 32768 is left unread
	 * when the socket closes.
	 */
	private int MAX_LENGTH = 32768;

	/**
	 * BSDtcpServerThread constructor. Create the atna database if it does not
	 * exist. Create the syslog database if it does not exist.
	 * 
	 * @param inUrlConnection
	 *            db connection string
	 * @param inUser
	 *            db user id
	 * @param inPassword
	 *            db password
	 * @param dbAdminUserName
	 *            admin user id
	 * @param inPort
	 *            port to listen to
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 * @throws SyslogException
	 */
	public BSDtcpServerThread(String inUrlConnection, String inUser, String inPassword, String dbAdminUserName, int inPort)
			throws SQLException, ClassNotFoundException, SyslogException {
		super("BSDtcpServerThread");
		port = inPort;
		SyslogDatabase database = new SyslogDatabase(inUrlConnection, inUser, inPassword, dbAdminUserName);
		ownDatabase = new ATNADatabase(database);
		if (ownDatabase.getConnection() == null) {
			throw new SQLException("Database connection null ");
		}
		
		// Create database if needed
		if (!database.ifDatabaseExist(inUrlConnection.substring(inUrlConnection
				.lastIndexOf("/") + 1))) {
			log.warn(inUrlConnection.substring(inUrlConnection.lastIndexOf("/") + 1)
					+ "doesn't exist");
			database.createSyslogTables();
		}

		if (!ownDatabase.ifATNATableExist()) {
			log.warn("ATNA database doesn't exist");
			ownDatabase.createATNADatabase();
		}

		// AuditDatabase and the prepared statements take this instance's database only once the
		// setup succeeds.
		AuditDatabase = ownDatabase;
		// prepare statements
		AuditMessage.PrepareStatement(AuditDatabase.getConnection());
		user = inUser;
		password = inPassword;
		BSDtcpServerThread.rootUser = dbAdminUserName;
		databaseName = inUrlConnection;
	}

	/**
	 * BSDtcpServerThread constructor. Create the syslog database for current
	 * month/year if it does not exists. If one exists use it.
	 * 
	 * @param inUser
	 *            DB user id
	 * @param inPassword
	 *            DB password
	 * @param rootUser
	 *            DB admin id
	 * @param inPort
	 *            Port to use
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 * @throws SyslogException
	 */
	public BSDtcpServerThread(String inUser, String inPassword, String rootUser, int inPort)
			throws SQLException, ClassNotFoundException, SyslogException {
		super("BSDtcpServerThread");
		port = inPort;
		GregorianCalendar calendar = new GregorianCalendar();
		SimpleDateFormat format = new SimpleDateFormat("MM-yyyy");
		String stringCal = format.format(calendar.getTime());
		String urlConnection = "syslog_" + stringCal;
		SyslogDatabase database = new SyslogDatabase(urlConnection, inUser, inPassword, rootUser);
		ownDatabase = new ATNADatabase(database);
		if (ownDatabase.getConnection() == null) {
			throw new SQLException("Database connection null ");
		}

		// Create database if needed
		if (!database.ifDatabaseExist(urlConnection.substring(urlConnection
				.lastIndexOf("/") + 1))) {
			log.warn(urlConnection.substring(urlConnection.lastIndexOf("/") + 1)
					+ "doesn't exist");
			database.createSyslogTables();
		}

		if (!ownDatabase.ifATNATableExist()) {
			log.warn("ATNA database doesn't exist");
			ownDatabase.createATNADatabase();
		} 

		AuditDatabase = ownDatabase;
		// prepare statements
		AuditMessage.PrepareStatement(AuditDatabase.getConnection());
		user = inUser;
		password = inPassword;
		BSDtcpServerThread.rootUser = rootUser;
		databaseName = urlConnection;
	}

	public void run() {

		// Try to setup new server socket
		try {
			serverSocket = new ServerSocket(port);
			log.debug("BSDServerThread listening on port: " + serverSocket.getLocalPort());
		} catch (IOException e) {
			serverSocket = null;
			log.fatal("Could not create datagram socket." + e.getMessage());
			return;
		}
		// If socket is null, cancel
		if (serverSocket == null)
			return;

		// Loop until execution not aborted
		while (true)
			try {
				// Accept a connection and read the whole message
				String line = null;
				// Connections are read one at a time on this thread, so a slow sender holds up the
				// next accept.
				Socket socket = serverSocket.accept();
				System.out.println("socket.getReceiveBufferSize() =" + socket.getReceiveBufferSize()  +
						"\t socket sized defined in the code = " + MAX_LENGTH);
				// Decodes with the platform default charset.
				BufferedReader buffRead = new BufferedReader(
				        new InputStreamReader(socket.getInputStream()),
				        MAX_LENGTH);
				StringBuffer lineRead = new StringBuffer();
				char[] toRead = new char[MAX_LENGTH];
				int n = 0, numBytesRead = 0;
				// Each read asks only for the remaining room, so the total never goes past
				// MAX_LENGTH. The loop ends at that cap or at end of stream.
				while (numBytesRead < MAX_LENGTH
						&& (n = buffRead.read(toRead, 0, MAX_LENGTH - numBytesRead)) != -1) {
					numBytesRead += n;
					String s = new String(toRead,0,n);
					System.out.println(">" + s + "<");
					lineRead.append(s);
					//now buffer starts again
					toRead = new char[MAX_LENGTH];
				}
				line = lineRead.toString();
				// The line break of the client's println ends the message and is not part of it.
				if (line.endsWith("\n")) {
					line = line.substring(0, line.length() - 1);
				}
				
				// The peer address is taken before close, for the processing thread.
				InetAddress address = socket.getInetAddress();
				socket.close();

				// Empty input is skipped. Each other connection gets its own processing thread.
				if (!line.equals("")) {
					ProcessingThreadTCP pt = new ProcessingThreadTCP(line, address);
					pt.start();
				}

			} catch (IOException e) {
				// An error on one connection is logged and the loop goes on accepting.
				log.fatal("IOException:  " + e);
			}
	}

	// Override finalize method to clean up system resources
	protected void finalize() {
		// The reference is only dropped here; close() is never called on the server socket.
		if (serverSocket != null) {
			serverSocket = null;
			log.debug("Closing datagram socket.");
		}
		
		try {
			// AuditDatabase is static and shared, so only this instance's own connection is closed,
			// and only when no server uses it: its setup failed, or a newer instance or month
			// replaced it.
			if (ownDatabase != null && ownDatabase != AuditDatabase) {
				ownDatabase.getConnection().close();
			}
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
	}
}
