/*
 * Checks that four or five arguments are given, starts a BSDServerThread with or without a leading
 * connection URL, and prints the port.
 */
package gov.nist.registry.syslog.bsd;

/**
 * Starts the BSD syslog collector over UDP, with the arguments of BSDtcpCollector.
 */
public class BSDCollector {

	public static void main(String[] args) {
		if (args.length < 4 || args.length > 5) {
			System.err.println("usage : BSDCollector connectionURL user password dbAdminUserName port ");
			System.err.println("or usage : BSDCollector user password dbAdminUserName port ");
			return;
		}
		try {
			(args.length == 4 ? new BSDServerThread(args[0], args[1], args[2], Integer.parseInt(args[3]))
					: new BSDServerThread(args[0], args[1], args[2], args[3], Integer.parseInt(args[4]))).start();
			// The port is the last argument in both forms, e.g. index 3 of four arguments or index
			// 4 of five.
			System.out.println("Syslog udp BSD collector listening on port " + args[args.length - 1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
