package gov.nist.registry.syslog.reliable;

import gov.nist.registry.syslog.SyslogDatabase;
import gov.nist.registry.syslog.SyslogException;
import gov.nist.registry.syslog.cooked.element.IamElement;
import gov.nist.registry.syslog.cooked.element.PathElement;
import gov.nist.registry.syslog.cooked.element.SyslogMessage;

import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

/**
 * Reliable syslog collector: stores the iam, path and entry elements it receives.
 */
public class SyslogReliableCollector extends SyslogServer {

	private SyslogDatabase syslogDatabase;

	/**
	 * Opens the database, makes its tables when missing and prepares SyslogMessage's statements.
	 * Path ids go on after those already stored.
	 */
	public SyslogReliableCollector(String database, String user, String password, String rootUser, int port)
			throws SQLException, ClassNotFoundException, UnknownHostException, SyslogException {
		super(port, IamElement.COLLECTOR_TYPE);
		syslogDatabase = new SyslogDatabase(database, user, password, rootUser);
		if (!syslogDatabase.ifDatabaseExist(syslogDatabase.getDatabaseName())) {
			syslogDatabase.createSyslogTables();
		}
		SyslogMessage.PrepareStatement(syslogDatabase.getDatabase());
		ResultSet result = syslogDatabase.getDatabase().createStatement()
				.executeQuery("select max(path_id) from " + PathElement.DB_PATH);
		result.next();
		lastPathId = Math.max(0, result.getInt(1));
	}

	public SyslogDatabase getSyslogDatabase() {
		return syslogDatabase;
	}

	/**
	 * Takes the arguments of BSDtcpCollector: without a connection URL, the database is the
	 * current month's syslog_MM-yyyy.
	 */
	public static void main(String[] args) {
		if (args.length < 4 || args.length > 5) {
			System.err.println("usage : SyslogReliableCollector connectionURL user password dbAdminUserName port ");
			System.err.println("or usage : SyslogReliableCollector user password dbAdminUserName port ");
			return;
		}
		try {
			String database = args.length == 4 ? "syslog_" + new SimpleDateFormat("MM-yyyy").format(new GregorianCalendar().getTime()) : args[0];
			int first = args.length - 4;
			SyslogReliableCollector collector = new SyslogReliableCollector(database, args[first], args[first + 1],
					args[first + 2], Integer.parseInt(args[first + 3]));
			System.out.println("Syslog reliable collector listening on port " + collector.getPort());
			collector.listen();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
