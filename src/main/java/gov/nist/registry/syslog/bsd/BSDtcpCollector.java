package gov.nist.registry.syslog.bsd;

/**
 * The Class BSDtcpCollector.
 */
public class BSDtcpCollector {

	/**
	 * Main.
	 * 
	 * @param args
	 *            the arguments
	 */
	public static void main(String[] args) {

		// Display the usage syntax to the user
		if (args.length < 4) {
			// Fewer than four arguments prints usage. More than five matches no branch and does
			// nothing.
			System.err.println("usage : BSDtcpCollector connectionURL user password dbAdminUserName port ");
			System.err.println("or usage : BSDtcpCollector user password dbAdminUserName port ");
			return;
		}
		// If database does not exist, create it. Then listen to BSD tcp port
		else if (args.length == 4) {
			// Four arguments select the current month's database. A bad port number or a database
			// error is caught and printed.
			try {
				(new BSDtcpServerThread(args[0], args[1], args[2], Integer.parseInt(args[3]))).start();
				System.out.println("Syslog tcp BSD collector listening on port " + args[3]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// If database is given take it. Then listen to BSD tcp port
		else if (args.length == 5) {
			// Five arguments take the connection string first.
			try {
				(new BSDtcpServerThread(args[0], args[1], args[2], args[3], Integer.parseInt(args[4])))
						.start();
				System.out.println("Syslog tcp BSD collector listening on port " + args[4]);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
}
