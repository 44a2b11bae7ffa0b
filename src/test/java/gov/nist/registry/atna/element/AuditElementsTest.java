/*
 * Checks the audit message elements without a running collector: ActiveParticipantType and
 * AuditSourceIdentificationType are parsed from the XML strings below, turned back into XML and
 * HTML, validated, and then stored, read back and deleted in a database that is dropped and
 * rebuilt for the test. The storage test must prepare each type's statements on the ATNA
 * connection before any toDataBase, readFromDatabase or Delete call. Each store adds its faults to
 * the MyInteger passed in, and the test resets it to count one store at a time.
 */
package gov.nist.registry.atna.element;

import static gov.nist.registry.TestSupport.*;
import static org.junit.Assert.*;

import gov.nist.registry.atna.ATNADatabase;
import gov.nist.registry.atna.ATNAException;
import gov.nist.registry.atna.messages.AuditMessage;
import gov.nist.registry.syslog.SyslogDatabase;
import gov.nist.registry.syslog.util.MyInteger;
import gov.nist.registry.syslog.util.SyslogUtil;

import java.sql.Connection;

import org.junit.Test;

/**
 * The audit message elements: parsed from XML, shown as XML and HTML, their field rules, and
 * their rows stored, read back and deleted.
 */
public class AuditElementsTest {

	/**
	 * Two RoleIDCode children, so a stored participant brings two coded values; only the second
	 * has originalText, which the HTML test looks for.
	 */
	static final String PARTICIPANT = "<ActiveParticipant UserID='jdoe' UserName='John' UserIsRequestor='true'"
			+ " NetworkAccessPointID='ws1' NetworkAccessPointTypeCode='1'>"
			+ "<RoleIDCode code='110153' codeSystemName='DCM' displayName='Source'/>"
			+ "<RoleIDCode code='110152' codeSystem='1.2' displayName='Destination' originalText='dest'/></ActiveParticipant>";

	/**
	 * A single AuditSourceTypeCode, the third coded value counted after both objects are stored.
	 */
	static final String SOURCE = "<AuditSourceIdentification AuditSourceID='Registry' AuditEnterpriseSiteID='Site'>"
			+ "<AuditSourceTypeCode code='4' displayName='Application Server'/></AuditSourceIdentification>";

	/**
	 * Parses without an error buffer; validation is a separate static call, isValidElement.
	 */
	static ActiveParticipantType participant(String xml) throws Exception {
		ActiveParticipantType participant = new ActiveParticipantType();
		participant.parse(SyslogUtil.StringToXMLElement(xml));
		return participant;
	}

	/**
	 * The source parser takes an error buffer, which is thrown away here.
	 */
	static AuditSourceIdentificationType source(String xml) throws Exception {
		AuditSourceIdentificationType source = new AuditSourceIdentificationType();
		source.parse(SyslogUtil.StringToXMLElement(xml), new StringBuffer());
		return source;
	}

	@Test
	public void participantXmlAndHtml() throws Exception {
		ActiveParticipantType participant = participant(PARTICIPANT);
		// Re-parsing the produced XML must give the same XML, so toXML keeps every attribute and
		// both role codes.
		assertEquals(participant.toXML(), participant(participant.toXML()).toXML());
		assertEquals("jdoe", participant.getUserID());
		String html = participant.toHtml(1);
		assertTrue(html.contains("Active Participant 1:"));
		assertTrue(html.contains("Network Access Point Code : Machine Name, including DNS name(1)"));
		assertTrue(html.contains("Original Text:dest"));
		// A participant with no faults gets no highlight marker in its HTML.
		assertFalse(html.contains("HighLight"));
	}

	@Test
	public void faultyParticipantFieldsAreHighlighted() throws Exception {
		StringBuffer errors = new StringBuffer();
		// Four faults at once: no UserID, a UserIsRequestor that is neither true nor false, type
		// code 5, and a RoleIDCode without code.
		String xml = "<ActiveParticipant UserIsRequestor='maybe' NetworkAccessPointTypeCode='5'><RoleIDCode displayName='x'/></ActiveParticipant>";
		assertFalse(ActiveParticipantType.isValidElement(SyslogUtil.StringToXMLElement(xml), errors));
		// Of the four faults only the missing UserID is written to the buffer; the others show up
		// only as highlighted HTML below.
		assertEquals("ActiveParticipant UserID is null\n", errors.toString());
		ActiveParticipantType participant = participant(xml);
		try {
			// A missing UserID makes the getter throw rather than return null.
			participant.getUserID();
			fail();
		} catch (ATNAException e) {
			assertEquals("UserID is null", e.getMessage());
		}
		String html = participant.toHtml(2);
		// Every highlighted field links to getFieldRules with its element and field name, and
		// still prints the value it had.
		assertTrue(html.contains("getFieldRules( \"ActiveParticipant\" , \"UserID\" )"));
		assertTrue(html.contains("getFieldRules( \"ActiveParticipant\" , \"UserIsRequestor\" )'>User is Requestor : maybe"));
		assertTrue(html.contains("getFieldRules( \"ActiveParticipant\" , \"NetworkAccessPointTypeCode\" )'>Network Access Point Code : 5"));
		assertTrue(html.contains("getFieldRules( \"CodedValue\" , \"code\");'>Role ID Code code : </div>"));
		assertTrue(ActiveParticipantType.GetFieldRule("NetworkAccessPointTypeCode").contains("3 for Telephone Number"));
		// A field with no rule gets an empty string, not null.
		assertEquals("", ActiveParticipantType.GetFieldRule("UserName"));
	}

	@Test
	public void auditSourceXmlHtmlAndMissingId() throws Exception {
		AuditSourceIdentificationType source = source(SOURCE);
		assertEquals(source.toXml(), source(source.toXml()).toXml());
		assertTrue(source.toHtml(1).contains("Audit Source ID Code : 4"));
		StringBuffer errors = new StringBuffer();
		// The site ID holds an escaped '<', which must stay escaped in the HTML.
		String xml = "<AuditSourceIdentification AuditEnterpriseSiteID='a&lt;b'/>";
		assertFalse(AuditSourceIdentificationType.isValidElement(SyslogUtil.StringToXMLElement(xml), errors));
		assertEquals("AuditSourceIdentification AuditSourceID is null\n", errors.toString());
		String html = source(xml).toHtml(1);
		assertTrue(html.contains("HighLight"));
		assertTrue(html.contains("SiteID : a&lt;b"));
		assertTrue(AuditSourceIdentificationType.GetFieldRule("AuditSourceID").contains("MUST NOT be null"));
	}

	@Test
	public void storedReadBackAndDeleted() throws Exception {
		// The fixed database name is dropped first, so each run starts from empty tables.
		String name = "syslog_test_atna";
		dropDatabase(name);
		SyslogDatabase syslog = new SyslogDatabase(url(name), USER, PASSWORD, ADMIN);
		// The syslog tables are created before the ATNA ones on the same database.
		syslog.createSyslogTables();
		ATNADatabase database = new ATNADatabase(syslog);
		database.createATNADatabase();
		assertTrue(database.ifATNATableExist());
		Connection c = database.getConnection();
		AuditMessage.PrepareStatement(c);
		ActiveParticipantType.PrepareReadStatement(c);
		ActiveParticipantType.PrepareDeleteStatement(c);
		AuditSourceIdentificationType.PrepareReadStatement(c);
		AuditSourceIdentificationType.PrepareDeleteStatement(c);
		CodedValueType.PrepareReadStatement(c);
		CodedValueType.PrepareDeleteStatement(c);

		MyInteger error = new MyInteger(0);
		ActiveParticipantType participant = participant(PARTICIPANT);
		// toDataBase returns the new active_participant id, used below to read the row back and
		// delete it.
		int participantId = participant.toDataBase(error);
		AuditSourceIdentificationType source = source(SOURCE);
		int sourceId = source.toDatabase(error);
		assertEquals(0, error.getValue());
		// Two role codes plus one source type code make 3.
		assertEquals(3, count(c, "select * from coded_value_type"));

		ActiveParticipantType readParticipant = new ActiveParticipantType();
		readParticipant.readFromDatabase(participantId);
		assertEquals(participant.toXML(), readParticipant.toXML());
		AuditSourceIdentificationType readSource = new AuditSourceIdentificationType();
		readSource.readFromDatabase(sourceId);
		assertEquals(source.toXml(), readSource.toXml());

		// No UserID and a role code without code: one store, one fault counted.
		participant(
				"<ActiveParticipant UserIsRequestor='true'><RoleIDCode displayName='no code'/></ActiveParticipant>").toDataBase(error);
		assertEquals(1, error.getValue());
		// a rejected UserIsRequestor longer than its varchar(15) column is stored cut and flagged
		error = new MyInteger(0);
		// The counter was reset just above, so the 1 checked next belongs to this store alone.
		int faulty = participant("<ActiveParticipant UserID='x' UserIsRequestor='neither true nor false'/>").toDataBase(error);
		assertEquals(1, error.getValue());
		assertEquals("neither true no", value(c, "select user_is_requestor from active_participant where active_participant_id = " + faulty));

		ActiveParticipantType.Delete(participantId);
		AuditSourceIdentificationType.Delete(sourceId);
		assertEquals(0, count(c, "select * from active_participant where active_participant_id = " + participantId));
		assertEquals(0, count(c, "select * from audit_source_identification"));
		// One row is expected here, down from at least 3, so Delete also removes the coded values
		// of the participant and the source.
		assertEquals(1, count(c, "select * from coded_value_type"));
		c.close();
	}
}
