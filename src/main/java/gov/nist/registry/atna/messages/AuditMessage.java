package gov.nist.registry.atna.messages;

import com.javaunderground.jdbc.DebugLevel;
import com.javaunderground.jdbc.StatementFactory;

import gov.nist.registry.atna.ATNAException;
import gov.nist.registry.atna.element.ActiveParticipantType;
import gov.nist.registry.atna.element.AuditSourceIdentificationType;
import gov.nist.registry.atna.element.CodedValueType;
import gov.nist.registry.atna.servers.ATNAReliableCollector;
import gov.nist.registry.syslog.cooked.element.EntryElement;
import gov.nist.registry.syslog.cooked.element.SyslogMessage;
import gov.nist.registry.syslog.util.MyInteger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An audit message (ATNA) carried by a syslog entry: its active participants and audit sources,
 * stored linked to the entry. The rest of the audit XML stays in the entry's message.
 */
public class AuditMessage {

	/** Length of the VARCHAR columns of the audit tables */
	public static final int VARCHAR_LENGTH = 100;

	/** Attributes of the highlighted (faulty) fields of toHtml */
	public static final String HTML_BEHAVIOR = "onmouseover='this.style.cursor=\"pointer\"'";

	/** Tables linking the entry to its participants and to its audit sources */
	public static String DB_Message_Participant = "audit_message_participant";
	public static String DB_Message_Source = "audit_message_source";

	private static PreparedStatement InsertParticipantLinkStatement, InsertSourceLinkStatement;

	private List<ActiveParticipantType> activeParticipant = new ArrayList<ActiveParticipantType>();

	private List<AuditSourceIdentificationType> auditSourceIdentification = new ArrayList<AuditSourceIdentificationType>();

	/**
	 * Reads the ActiveParticipant and AuditSourceIdentification children of an AuditMessage
	 * element. Elements that lack required data are kept, and what they lack is written to errors.
	 */
	public void parse(Element e, StringBuffer errors) throws ATNAException, SQLException, ParserConfigurationException {
		NodeList nl = e.getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element el = (Element) nl.item(i);
				if (el.getNodeName().equals("ActiveParticipant")) {
					ActiveParticipantType participant = new ActiveParticipantType();
					ActiveParticipantType.isValidElement(el, errors);
					participant.parse(el);
					activeParticipant.add(participant);
				} else if (el.getNodeName().equals("AuditSourceIdentification")) {
					AuditSourceIdentificationType source = new AuditSourceIdentificationType();
					AuditSourceIdentificationType.isValidElement(el, errors);
					source.parse(el, errors);
					auditSourceIdentification.add(source);
				}
			}
		}
	}

	public String toXml() {
		StringBuffer s = new StringBuffer("<AuditMessage>");
		for (ActiveParticipantType participant : activeParticipant) {
			s.append(participant.toXML());
		}
		for (AuditSourceIdentificationType source : auditSourceIdentification) {
			s.append(source.toXml());
		}
		s.append("</AuditMessage>");
		return s.toString();
	}

	/**
	 * Stores the participants and audit sources linked to the entry entryId. returnValue is set to
	 * 1 when any of them misses required data.
	 */
	public void messageToDatabase(int entryId, MyInteger returnValue) throws SQLException, ATNAException {
		for (ActiveParticipantType participant : activeParticipant) {
			MyInteger error = new MyInteger(0);
			InsertParticipantLinkStatement.setInt(1, entryId);
			InsertParticipantLinkStatement.setInt(2, participant.toDataBase(error));
			InsertParticipantLinkStatement.execute();
			if (error.getValue() == 1)
				returnValue.setValue(1);
		}
		for (AuditSourceIdentificationType source : auditSourceIdentification) {
			MyInteger error = new MyInteger(0);
			InsertSourceLinkStatement.setInt(1, entryId);
			InsertSourceLinkStatement.setInt(2, source.toDatabase(error));
			InsertSourceLinkStatement.execute();
			if (error.getValue() == 1)
				returnValue.setValue(1);
		}
	}

	/**
	 * Prepares every insert of a syslog message and of its audit message on the connection.
	 */
	public static void PrepareStatement(Connection database) throws SQLException {
		SyslogMessage.PrepareStatement(database);
		CodedValueType.PrepareStatement(database);
		ActiveParticipantType.PrepareStatement(database);
		AuditSourceIdentificationType.PrepareStatement(database);

		DebugLevel debug = DebugLevel.OFF;
		InsertParticipantLinkStatement = StatementFactory.getStatement(database, "insert into " + DB_Message_Participant
				+ "(entry_id, active_participant_id) values (?,?);", debug);
		InsertSourceLinkStatement = StatementFactory.getStatement(database, "insert into " + DB_Message_Source
				+ "(entry_id, audit_source_identification) values (?,?);", debug);
	}

	/**
	 * The link tables; deleting an entry, a participant or an audit source deletes its links.
	 */
	public static void CreateTable(Statement st) {
		try {
			st.execute("CREATE TABLE " + DB_Message_Participant + "(entry_id BIGINT NOT NULL,"
					+ "active_participant_id BIGINT NOT NULL,"
					+ "CONSTRAINT pk_" + DB_Message_Participant + " PRIMARY KEY (entry_id, active_participant_id),"
					+ "CONSTRAINT fk_" + DB_Message_Participant + " FOREIGN KEY (entry_id) REFERENCES "
					+ EntryElement.DB_ENTRY + " (entry_id) ON DELETE CASCADE,"
					+ "CONSTRAINT fk_" + DB_Message_Participant + "2 FOREIGN KEY (active_participant_id) REFERENCES "
					+ ActiveParticipantType.DB_Active_Participant_Type + " (active_participant_id) ON DELETE CASCADE);");
			st.execute("CREATE TABLE " + DB_Message_Source + "(entry_id BIGINT NOT NULL,"
					+ "audit_source_identification BIGINT NOT NULL,"
					+ "CONSTRAINT pk_" + DB_Message_Source + " PRIMARY KEY (entry_id, audit_source_identification),"
					+ "CONSTRAINT fk_" + DB_Message_Source + " FOREIGN KEY (entry_id) REFERENCES "
					+ EntryElement.DB_ENTRY + " (entry_id) ON DELETE CASCADE,"
					+ "CONSTRAINT fk_" + DB_Message_Source + "2 FOREIGN KEY (audit_source_identification) REFERENCES "
					+ AuditSourceIdentificationType.DB_Audit_Source_Identification_Type
					+ " (audit_source_identification) ON DELETE CASCADE);");
			st.execute("GRANT ALL ON " + DB_Message_Participant + " TO GROUP public;");
			st.execute("GRANT ALL ON " + DB_Message_Source + " TO GROUP public;");
		} catch (SQLException e) {
			ATNAReliableCollector.databaseLog.error(e.getMessage());
		}
	}
}
