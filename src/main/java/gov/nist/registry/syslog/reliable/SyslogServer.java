package gov.nist.registry.syslog.reliable;

import gov.nist.registry.syslog.SyslogException;
import gov.nist.registry.syslog.bsd.Server;
import gov.nist.registry.syslog.cooked.BasicSyslogProfile;
import gov.nist.registry.syslog.cooked.SyslogProfile;
import gov.nist.registry.syslog.cooked.element.IamElement;
import gov.nist.registry.syslog.cooked.element.SyslogMessage;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.ProfileRegistry;
import org.beepcore.beep.profile.ProfileConfiguration;
import org.beepcore.beep.transport.tcp.TCPSessionCreator;

/**
 * A reliable syslog (RFC 3195 COOKED) server: the port it listens on, who it is, and the
 * message being built on each connection.
 */
public class SyslogServer extends Server {

	/** Log of the database set-up */
	public static Log databaseLog = LogFactory.getLog("gov.nist.registry.syslog.database");

	/** The SyslogMessage being built on each connection, keyed by the socket's hash code */
	private Hashtable<Integer, SyslogMessage> syslogMessageTable = new Hashtable<Integer, SyslogMessage>();

	private IamElement whoIam = new IamElement();

	/** The last path id handed out */
	protected int lastPathId = 0;

	public SyslogServer(int port, int type) throws UnknownHostException, SyslogException {
		setPort(port);
		whoIam.setFqdn(InetAddress.getLocalHost().getCanonicalHostName());
		whoIam.setType(type);
	}

	public Hashtable<Integer, SyslogMessage> getSyslogMessageTable() {
		return syslogMessageTable;
	}

	public IamElement getWhoIam() {
		return whoIam;
	}

	public synchronized int generatePathIDElement() {
		return ++lastPathId;
	}

	/**
	 * Accepts sessions on the port for ever, BasicSyslogProfile registered under
	 * SyslogProfile.SYS_URI.
	 */
	public void listen() throws BEEPException {
		ProfileRegistry registry = new ProfileRegistry();
		registry.addStartChannelListener(SyslogProfile.SYS_URI,
				new BasicSyslogProfile(this).init(SyslogProfile.SYS_URI, new ProfileConfiguration()), null);
		while (true) {
			TCPSessionCreator.listen(getPort(), registry);
		}
	}
}
