package gov.nist.registry.syslog.bsd;

import gov.nist.registry.atna.ATNADatabase;
import gov.nist.registry.atna.messages.AuditMessage;
import gov.nist.registry.syslog.SyslogDatabase;
import gov.nist.registry.syslog.SyslogException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * BSDServerThread Listen to the BSD udp port and send data to the processing
 * thread which parse message and store records.
 */
public class BSDServerThread extends Thread {

	protected static final String StdDBName = "syslog";

	public Log log = LogFactory.getLog(getClass());

	private DatagramSocket socket = null;

	protected int port;

	protected static String user;

	protected static String password;

	protected static String databaseName;

	protected static String rootUser;

	public static ATNADatabase AuditDatabase = null;

	/**
	 * This instance's own database; AuditDatabase takes it once the setup succeeds.
	 */
	private ATNADatabase ownDatabase = null;

	/**
	 * Receive buffer size for one datagram; a datagram longer than 32768 bytes is cut to its first
	 * 32768 bytes.
	 */
	private int MAX_LENGTH = 32768;

	/**
	 * BSDServerThread constructor. Create the atna database if it does not
	 * exist. Create the syslog database if it does not exist.
	 * 
	 * @param inDatabaseName
	 *            db connection string
	 * @param inUser
	 *            db user id
	 * @param inPassword
	 *            db password
	 * @param rootUser
	 *            admin user id
	 * @param inPort
	 *            port to listen to
	 * @throws SQLException
	 * @throws ClassNotFoundException
	 * @throws SyslogException
	 */
	public BSDServerThread(String inDatabaseName, String inUser, String inPassword, String rootUser, int inPort)
			throws SQLException, ClassNotFoundException, SyslogException {
		super("BSDServerThread");
		port = inPort;
		SyslogDatabase database = new SyslogDatabase(inDatabaseName, inUser, inPassword, rootUser);
		ownDatabase = new ATNADatabase(database);
		// Checked before PrepareStatement, which needs a live connection.
		if (ownDatabase.getConnection() == null) {
			throw new SQLException("Database connection null ");
		}
		// Create database if needed
		if (!database.ifDatabaseExist(inDatabaseName.substring(inDatabaseName
				.lastIndexOf("/") + 1))) {
			log.warn(inDatabaseName.substring(inDatabaseName.lastIndexOf("/") + 1)
					+ "doesn't exist");
			database.createSyslogTables();
		}

		if (!ownDatabase.ifATNATableExist()) {
			log.warn("ATNA database doesn't exist");
			ownDatabase.createATNADatabase();
		}

		// The static fields are set only after setup succeeds and are shared by all instances, so
		// the last constructed one wins. AuditDatabase is static, so each new instance replaces the
		// database every user of BSDServerThread.AuditDatabase sees.
		AuditDatabase = ownDatabase;
		// prepare statements
		AuditMessage.PrepareStatement(AuditDatabase.getConnection());
		user = inUser;
		password = inPassword;
		BSDServerThread.rootUser = rootUser;
		databaseName = inDatabaseName;
	}

	/**
	 * BSDServerThread constructor. Create the syslog database for current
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
	public BSDServerThread(String inUser, String inPassword, String rootUser, int inPort)
			throws SQLException, ClassNotFoundException, SyslogException {
		super("BSDServerThread");
		port = inPort;
		GregorianCalendar calendar = new GregorianCalendar();
		SimpleDateFormat format = new SimpleDateFormat("MM-yyyy");
		String stringCal = format.format(calendar.getTime());
		// "MM-yyyy" gives "syslog_" plus a two-digit month, '-' and a four-digit year. The name is
		// fixed here, so a thread running past month end keeps the old database.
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
		BSDServerThread.rootUser = rootUser;
		databaseName = urlConnection;
	}

	public void run() {

		// Try to setup new datagram socket
		try {
			// Binding happens on this thread. If the port is taken, the failure is logged and run
			// ends.
			socket = new DatagramSocket(port);
			System.out.println(socket.getTrafficClass());
			log.debug("BSDServerThread listening on port: " + socket.getLocalPort());
		} catch (IOException e) {
			socket = null;
			log.fatal("Could not create datagram socket." + e.getMessage());
			return;
		}
		// If socket is null, cancel
		if (socket == null)
			return;

		// Loop until execution not aborted
		while (true)
			try {
				// Create new datapacket to receive message
				byte[] buf = new byte[MAX_LENGTH];
				DatagramPacket packet = new DatagramPacket(buf, buf.length);

				// Receive packet
				socket.receive(packet);

				// Extract packet contents and coordinate for processing
				InetAddress address = packet.getAddress();
				// Only the received length is decoded, using the platform default charset.
				String messageToParse = new String(packet.getData(), 0, packet.getLength());

				// Empty datagrams are dropped. Each other one gets its own thread, with no limit
				// on how many run at once.
				if (!messageToParse.equals("")) {
					ProcessingThread pt = new ProcessingThread(messageToParse, address);
					pt.start();
				}

			} catch (IOException e) {
				// A failed receive is logged and the loop goes on to the next packet.
				log.fatal("IOException:  " + e);
			}
	}

	// Override finalize method to clean up system resources
	protected void finalize() {
		if (socket != null) {
			socket.close();
			socket = null;
			log.debug("Closing datagram socket.");
		}
		
		// AuditDatabase is static and shared, so only this instance's own connection is closed, and
		// only when no server uses it: its setup failed, or a newer instance or month replaced it.
		try {
			if (ownDatabase != null && ownDatabase != AuditDatabase) {
				ownDatabase.getConnection().close();
			}
		} catch (SQLException e) {
			log.error(e.getMessage());
		}
	}
}
