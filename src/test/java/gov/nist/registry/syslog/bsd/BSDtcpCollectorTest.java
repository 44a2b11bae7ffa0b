/*
 * Starts one BSDtcpCollector in its own JVM for the whole class and sends it BSD messages through
 * BSDtcpClient in each of its forms: main with "host:port" or with host and port, and sendMessage
 * on a client built either way. All tests share the collector and the connection db, and each
 * picks its rows by its own tag, since nothing is cleared between them. The collector writes after
 * the send returns, so every check first polls with awaitRows. Further tests start more collectors
 * on the same or other databases, send a message in two writes, and construct BSDtcpServerThread
 * directly to check which connection its shared AuditDatabase keeps open.
 */
package gov.nist.registry.syslog.bsd;

import static gov.nist.registry.TestSupport.*;
import static org.junit.Assert.*;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;

import gov.nist.registry.syslog.cooked.element.EntryElement;
import gov.nist.registry.syslog.cooked.element.SyslogMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * BSD syslog over TCP: BSDtcpCollector started in its own JVM, fed by BSDtcpClient.
 */
public class BSDtcpCollectorTest {

	static final String DB = "syslog_test_bsd_tcp";

	static int port;

	static Connection db;

	@BeforeClass
	public static void startCollector() throws Exception {
		// Dropped and recreated once, before the first test.
		port = startOnNewDatabase("gov.nist.registry.syslog.bsd.BSDtcpCollector", DB);
		db = connect(DB);
	}

	/**
	 * Only rows the TCP collector stored as BSD_Tcp entries match.
	 */
	static String entries(String tag) {
		return "select * from entry_element e join syslog_message m on m.entry_id = e.entry_id where e.tag = '" + tag
				+ "' and m.type = 'BSD_Tcp'";
	}

	@Test
	public void clientSendsTheExampleAndItsAuditMessageIsStored() throws Exception {
		// Both argument forms of main send the example, so tag Test gets two rows.
		BSDtcpClient.main(new String[] { "localhost:" + port });
		BSDtcpClient.main(new String[] { "localhost", "" + port });
		assertEquals(2, awaitRows(db, entries("Test"), 2));

		String entry = value(db, "select entry_id from entry_element where tag = 'Test' order by entry_id limit 1");
		// not_parsed is the empty string: the '||' chain would give null for a null value, and the
		// trailing space shows an empty one.
		assertEquals("1 5 " + InetAddress.getLocalHost().getHostAddress() + " ",
				value(db, "select facility || ' ' || severity || ' ' || device_ip || ' ' || not_parsed from entry_element where entry_id = " + entry));
		assertTrue(value(db, "select message from entry_element where entry_id = " + entry).contains("<AuditMessage>"));
		// Participants are joined to their role codes and ordered by id, one "user:code:name"
		// group each.
		assertEquals("jdoe:110153:Source registry:110152:Destination", value(db,
				"select string_agg(p.user_id || ':' || c.code || ':' || c.display_name, ' ' order by p.active_participant_id)"
						+ " from audit_message_participant l join active_participant p using (active_participant_id)"
						+ " join role_id_code r using (active_participant_id) join coded_value_type c using (coded_value_type_id)"
						+ " where l.entry_id = " + entry));
		// The source, its site and its single type code, read through the link table of the entry.
		assertEquals("Registry:SampleSite:4:Application Server", value(db,
				"select s.audit_source_id || ':' || s.audit_entreprise_site_id || ':' || c.code || ':' || c.display_name"
						+ " from audit_message_source l join audit_source_identification s using (audit_source_identification)"
						+ " join audit_source_type_code t using (audit_source_identification) join coded_value_type c using (coded_value_type_id)"
						+ " where l.entry_id = " + entry));
	}

	@Test
	public void malformedAuditMessageIsKeptInBase64() throws Exception {
		// ActiveParticipant is never closed, so the audit XML cannot be parsed.
		BSDMessage message = new BSDMessage(4, 2, "localhost", "broken", "<AuditMessage><ActiveParticipant UserID='x'></AuditMessage>");
		new BSDtcpClient("localhost", port).sendMessage(message);
		assertEquals(1, awaitRows(db, entries("broken"), 1));
		assertEquals("4 2 localhost", value(db, "select facility || ' ' || severity || ' ' || device_fqdn from entry_element where tag = 'broken'"));
		String notParsed = value(db, "select not_parsed from entry_element where tag = 'broken'");
		// Text between the not_parsed tags is the Base64 of the whole message as sent; an error
		// element follows it.
		String encoded = notParsed.substring("<not_parsed>".length(), notParsed.indexOf("</not_parsed>"));
		assertEquals(message.toString(), new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8));
		assertTrue(notParsed.contains("</not_parsed><error >"));
		assertEquals(0, count(db, "select * from audit_message_participant l join entry_element e using (entry_id) where e.tag = 'broken'"));
	}

	@Test
	public void participantWithoutUserIdFlagsTheEntry() throws Exception {
		new BSDtcpClient("localhost:" + port).sendMessage(new BSDMessage(1, 6, "localhost", "nouser",
				"<AuditMessage><ActiveParticipant UserIsRequestor='true'/></AuditMessage>"));
		// not_parsed '1' marks an entry whose audit message was stored with faults; the
		// participant row is kept with an empty user_id.
		assertEquals(1, awaitRows(db, "select * from entry_element where tag = 'nouser' and not_parsed = '1'", 1));
		assertEquals(1, count(db, "select * from audit_message_participant l join entry_element e using (entry_id)"
				+ " join active_participant p using (active_participant_id) where e.tag = 'nouser' and p.user_id = ''"));
	}

	/**
	 * A stored message found by the time of its header and its device IP, read back, then
	 * deleted with its entry; the tables are vacuumed.
	 */
	@Test
	public void messageFoundReadBackAndDeleted() throws Exception {
		new BSDtcpClient("localhost", port).sendMessage(new BSDMessage(1, 5, "127.0.0.9", "found", "to find"));
		assertEquals(1, awaitRows(db, entries("found"), 1));
		// Must run before deleteMessage below.
		SyslogMessage.PrepareDeleteStatement(db);
		// The stored receive time is read as text and turned back into a Timestamp to look the
		// message up.
		int id = SyslogMessage.GetMessage(Timestamp.valueOf(value(db,
				"select m.time_received from syslog_message m join entry_element e using (entry_id) where e.tag = 'found'")), "127.0.0.9");
		SyslogMessage message = new SyslogMessage();
		message.readMessageFromDatabase(id);
		assertEquals("BSD_Tcp", message.getType());
		assertTrue(message.getEntryElementReceived().getMessage().endsWith("found: to find"));
		message.deleteMessage(id);
		assertEquals(0, count(db, "select * from entry_element where tag = 'found'"));
		SyslogMessage.Vacuum(db.createStatement());
		EntryElement.Vacuum(db.createStatement());
	}

	@Test
	public void restartOnTheSameDatabaseGoesOnStoring() throws Exception {
		// A second collector on a new port while the first keeps running; the tables already
		// exist.
		int second = freePort();
		start("gov.nist.registry.syslog.bsd.BSDtcpCollector", url(DB), USER, PASSWORD, ADMIN, "" + second);
		new BSDtcpClient("localhost", second).sendMessage(new BSDMessage(1, 5, "localhost", "restart", "hello"));
		assertEquals(1, awaitRows(db, entries("restart"), 1));
	}

	/**
	 * Started on a database named for another month, the collector rolls over to the current
	 * month's database, which gets all its tables; the four-argument form uses that database too.
	 */
	@Test
	public void monthRollOverAndCurrentMonthForm() throws Exception {
		// The database the collector rolls over to, named syslog_ plus MM-yyyy.
		String month = "syslog_" + new SimpleDateFormat("MM-yyyy").format(new Date());
		String tag = "roll" + System.currentTimeMillis() % 100000000;
		dropDatabase("syslog_01-2000");
		int old = freePort();
		start("gov.nist.registry.syslog.bsd.BSDtcpCollector", url("syslog_01-2000"), USER, PASSWORD, ADMIN, "" + old);
		BSDtcpClient client = new BSDtcpClient("localhost", old);
		// Sent to the old-month collector, yet both entries and the participant link are expected
		// in the current month's database.
		client.sendMessage(new BSDMessage(1, 5, "localhost", tag, "<AuditMessage><ActiveParticipant UserID='roller'/></AuditMessage>"));
		Thread.sleep(500);
		client.sendMessage(new BSDMessage(1, 5, "localhost", tag, "second"));
		try (Connection current = connect(month)) {
			assertEquals(2, awaitRows(current, "select * from entry_element e join syslog_message m using (entry_id) where e.tag = '" + tag + "'", 2));
			assertEquals(1, count(current, "select * from audit_message_participant l join entry_element e using (entry_id) where e.tag = '" + tag + "'"));

			int now = freePort();
			// No URL given: this form stores into the current month's database.
			start("gov.nist.registry.syslog.bsd.BSDtcpCollector", USER, PASSWORD, ADMIN, "" + now);
			new BSDtcpClient("localhost", now).sendMessage(new BSDMessage(1, 5, "localhost", tag + "n", "now"));
			assertEquals(1, awaitRows(current, "select * from entry_element where tag = '" + tag + "n'", 1));
		}
	}

	/** A message that comes over several reads is stored whole, less the line break that ends it. */
	@Test
	public void messageOverSeveralReadsIsStoredWhole() throws Exception {
		String message = new BSDMessage(1, 5, "localhost", "chunks", "first half and second half").toString();
		try (java.net.Socket socket = new java.net.Socket("localhost", port)) {
			// The message goes out as the first 45 characters, a pause, then the rest with a line
			// break.
			socket.getOutputStream().write(message.substring(0, 45).getBytes(StandardCharsets.UTF_8));
			Thread.sleep(500);
			socket.getOutputStream().write((message.substring(45) + "\n").getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(1, awaitRows(db, entries("chunks"), 1));
		assertEquals(message, value(db, "select message from entry_element where tag = 'chunks'"));
	}

	/** A tag or word with the letters xml or AuditMessage but no XML declaration is stored. */
	@Test
	public void xmlWordWithoutDeclarationIsStored() throws Exception {
		BSDtcpClient client = new BSDtcpClient("localhost", port);
		// Neither message is XML, although the tag or the words contain xml or AuditMessage; both
		// must be stored.
		client.sendMessage(new BSDMessage(1, 5, "localhost", "xmlsvc", "libxml2 loaded"));
		client.sendMessage(new BSDMessage(1, 5, "localhost", "auditw", "AuditMessage queue empty"));
		// Real audit XML under a tag containing xml is still parsed into a participant.
		client.sendMessage(new BSDMessage(1, 5, "localhost", "xmlaudit", "<AuditMessage><ActiveParticipant UserID='xmluser'/></AuditMessage>"));
		assertEquals(1, awaitRows(db, entries("xmlsvc"), 1));
		assertEquals(1, awaitRows(db, entries("auditw"), 1));
		assertEquals(1, awaitRows(db, "select * from active_participant where user_id = 'xmluser'", 1));
	}

	/** A server instance, once collected, closes its own connection and not the newer one's, which all share. */
	@Test
	public void collectedInstanceLeavesTheSharedConnectionOpen() throws Exception {
		// Port 0; only the shared static AuditDatabase is used, read here before the second
		// instance replaces it.
		new BSDtcpServerThread(url(DB), USER, PASSWORD, ADMIN, 0);
		Connection older = BSDtcpServerThread.AuditDatabase.getConnection();
		new BSDtcpServerThread(url(DB), USER, PASSWORD, ADMIN, 0);
		// Up to 50 rounds of 100 ms for finalization to close the older connection.
		for (int i = 0; i < 50 && !older.isClosed(); i++) {
			System.gc();
			System.runFinalization();
			Thread.sleep(100);
		}
		assertTrue(older.isClosed());
		assertFalse(BSDtcpServerThread.AuditDatabase.getConnection().isClosed());
	}
}
