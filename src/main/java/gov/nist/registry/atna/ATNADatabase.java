package gov.nist.registry.atna;

import gov.nist.registry.atna.element.ActiveParticipantType;
import gov.nist.registry.atna.element.AuditSourceIdentificationType;
import gov.nist.registry.atna.element.CodedValueType;
import gov.nist.registry.atna.messages.AuditMessage;
import gov.nist.registry.syslog.SyslogDatabase;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The audit (ATNA) tables, kept in the syslog database beside the syslog tables.
 */
public class ATNADatabase {

	private SyslogDatabase syslogDatabase;

	public ATNADatabase(SyslogDatabase syslogDatabase) {
		this.syslogDatabase = syslogDatabase;
	}

	public Connection getConnection() {
		return syslogDatabase.getDatabase();
	}

	public SyslogDatabase getSyslogDatabase() {
		return syslogDatabase;
	}

	/**
	 * Whether the audit message's own tables, made last, exist.
	 */
	public boolean ifATNATableExist() throws SQLException {
		return syslogDatabase.ifTableExist(AuditMessage.DB_Message_Source);
	}

	/**
	 * Creates the coded values, active participants, audit sources and the audit message's own
	 * tables, in the order of their foreign keys.
	 */
	public void createATNADatabase() throws SQLException {
		Statement st = getConnection().createStatement();
		CodedValueType.CreateTable(st);
		ActiveParticipantType.CreateTable(st);
		AuditSourceIdentificationType.CreateTable(st);
		AuditMessage.CreateTable(st);
		st.close();
	}
}
