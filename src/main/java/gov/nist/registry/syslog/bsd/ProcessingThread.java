package gov.nist.registry.syslog.bsd;

import gov.nist.registry.atna.ATNADatabase;

import java.net.InetAddress;

/**
 * Handles one BSD syslog message received over UDP: ProcessingThreadTCP's parsing and storing,
 * through BSDServerThread's database, under the type BSD_Udp.
 */
class ProcessingThread extends ProcessingThreadTCP {

	public ProcessingThread(String inMessageToParse, InetAddress inInetAddress) {
		super(inMessageToParse, inInetAddress);
		typeInBDD = "BSD_Udp";
	}

	protected ATNADatabase auditDatabase() {
		return BSDServerThread.AuditDatabase;
	}

	protected void setAuditDatabase(ATNADatabase database) {
		BSDServerThread.AuditDatabase = database;
	}

	protected String[] login() {
		return new String[] { BSDServerThread.user, BSDServerThread.password, BSDServerThread.rootUser };
	}
}
