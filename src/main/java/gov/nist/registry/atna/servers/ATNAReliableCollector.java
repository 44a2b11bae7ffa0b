package gov.nist.registry.atna.servers;

import gov.nist.registry.syslog.reliable.SyslogServer;

import org.apache.commons.logging.Log;

/**
 * The reliable collector of audit messages, as the audit elements see it: its database log.
 */
public class ATNAReliableCollector {

	public static Log databaseLog = SyslogServer.databaseLog;
}
