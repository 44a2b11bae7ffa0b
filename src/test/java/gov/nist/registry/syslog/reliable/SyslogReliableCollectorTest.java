/*
 * Launches one collector process on a new database at class setup; each test then connects devices
 * over BEEP and checks the stored rows through a direct SQL connection. The last two tests also
 * start collectors of their own or read and delete messages through the SyslogMessage and
 * SyslogDatabase classes. All tests share the database, so each uses its own entry tag, and
 * messages(tag) selects the 'Reliable' messages with that tag as a base query or subquery.
 */
package gov.nist.registry.syslog.reliable;

import static gov.nist.registry.TestSupport.*;
import static gov.nist.registry.syslog.reliable.Device.*;
import static org.junit.Assert.*;

import gov.nist.registry.syslog.SyslogDatabase;
import gov.nist.registry.syslog.cooked.element.EntryElement;
import gov.nist.registry.syslog.cooked.element.SyslogMessage;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.beepcore.beep.core.BEEPException;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The reliable syslog collector, started in its own JVM, and devices talking BEEP to it.
 */
public class SyslogReliableCollectorTest {

	/** A device left waiting for a reply fails its test. */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	static final String DB = "syslog_test_reliable";

	static int port;

	static Connection db;

	@BeforeClass
	public static void startCollector() throws Exception {
		// startOnNewDatabase returns the port the collector listens on.
		port = startOnNewDatabase("gov.nist.registry.syslog.reliable.SyslogReliableCollector", DB);
		db = connect(DB);
	}

	static String messages(String tag) {
		return "select m.* from syslog_message m join entry_element e using (entry_id) where m.type = 'Reliable' and e.tag = '" + tag + "'";
	}

	@Test
	public void iamPathAndEntriesAreStoredLinked() throws Exception {
		Device device = new Device(port, IAM);
		assertEquals(OK, device.send(path("o")));
		assertEquals(OK, device.send(entry("stored", "first")));
		assertEquals(OK, device.send(entry("stored", "second")));
		assertEquals(2, count(db, messages("stored")));
		// Both entries from one device must point to the same iam and path rows, giving a single
		// distinct pair.
		assertEquals(1, count(db, "select distinct iam_id, path_id from (" + messages("stored") + ") m"));
		assertEquals("device1 127.0.0.1 device", value(db, "select i.fqdn || ' ' || i.ip || ' ' || i.type from iam_element i join ("
				+ messages("stored") + ") m using (iam_id) limit 1"));
		assertEquals("device1 o", value(db, "select p.from_fqdn || ' ' || p.linkprops from path_element p join ("
				+ messages("stored") + ") m using (path_id) limit 1"));
		assertEquals("first", value(db, "select message from entry_element where tag = 'stored' order by entry_id limit 1"));
	}

	@Test
	public void entryWithoutPathGetsAGeneratedOne() throws Exception {
		Device device = new Device(port, "<iam ip='127.0.0.5' type='device'/>");
		assertEquals(OK, device.send(entry("nopath", "alone")));
		assertEquals("127.0.0.5 127.0.0.1 Do", value(db, "select p.from_ip || ' ' || p.to_ip || ' ' || p.linkprops"
				+ " from path_element p join (" + messages("nopath") + ") m using (path_id)"));
	}

	@Test
	public void entryWithoutDeviceTakesTheIams() throws Exception {
		Device device = new Device(port, "<iam fqdn='probe8' ip='127.0.0.78' type='device'/>");
		assertEquals(OK, device.send("<entry facility='4' severity='2' timestamp='2026-12-17T10:15:00' tag='fromiam'>x</entry>"));
		assertEquals(OK, device.send(entry("ownip", "x")));
		assertEquals("probe8 127.0.0.78", value(db, "select device_fqdn || ' ' || device_ip from entry_element where tag = 'fromiam'"));
		// When the entry carries its own address, that address is kept while the fqdn still comes
		// from the iam.
		assertEquals("probe8 127.0.0.1", value(db, "select device_fqdn || ' ' || device_ip from entry_element where tag = 'ownip'"));
	}

	/** Entries past the 4096-octet window of the channel, the larger ones split over frames. */
	@Test
	public void entriesPastTheChannelWindow() throws Exception {
		Device device = new Device(port, IAM);
		for (int i = 0; i < 10; i++)
			assertEquals(OK, device.send(entry("window", "x".repeat(i * 1000))));
		assertEquals(10, count(db, messages("window")));
	}

	@Test
	public void errorsOfTheProfile() throws Exception {
		Device device = new Device(port, IAM);
		assertTrue(device.send("<foo/>").contains("code='555'"));
		assertTrue(device.send(path("O")).contains("code='555'"));
		// A device created with a null iam gets 530 for its entry, and nothing of it is stored.
		assertTrue(new Device(port, null).send(entry("noiam", "x")).contains("code='530'"));
		assertEquals(0, count(db, messages("noiam")));
		Device invalid = new Device(port, "<iam ip='127.0.0.1' type='printer'/>");
		// An iam of type printer ends the session, so the send fails with BEEPException instead of
		// returning an error reply.
		try {
			invalid.send(entry("invalid", "x"));
			fail("the session should be ended");
		} catch (BEEPException e) {
		}
	}

	/**
	 * A collector restarted on a database goes on after the path ids stored there.
	 */
	@Test
	public void restartedCollectorGeneratesNewPathIds() throws Exception {
		String restarted = "syslog_test_restarted";
		dropDatabase(restarted);
		// Two collectors, each started on a fresh free port, share the restarted database, and
		// each receives one pathless entry from a different address, i = 7 and i = 8.
		for (int i = 7; i < 9; i++) {
			int at = freePort();
			start("gov.nist.registry.syslog.reliable.SyslogReliableCollector", url(restarted), USER, PASSWORD, ADMIN, "" + at);
			assertEquals(OK, new Device(at, "<iam ip='127.0.0." + i + "' type='device'/>").send(entry("restart", "x")));
		}
		try (Connection c = connect(restarted)) {
			// Two rows with positive ids show that the second collector did not reuse the path id
			// the first one generated.
			assertEquals(2, count(c, "select * from path_element where path_id > 0"));
		}
	}

	/**
	 * A stored message found by its time and device IP (its entry id apart from its own id, as
	 * after a rejected entry), read back, then deleted with its elements, not while unreadable.
	 */
	@Test
	public void messageReadBackAndDeleted() throws Exception {
		// Consuming one value of the entry sequence makes the next entry id differ from the
		// message id.
		value(db, "select nextval('seq_entry_element_entry_id')");
		assertEquals(OK, new Device(port, "<iam fqdn='reader' ip='127.0.0.6' type='device'/>").send(entry("readback", "kept").replace("127.0.0.1", "127.0.0.6")));
		int id = Integer.parseInt(value(db, "select syslog_message_id from (" + messages("readback") + ") m"));
		SyslogDatabase database = new SyslogDatabase(url(DB), USER, PASSWORD, ADMIN);
		// The delete statement must be prepared before DeleteMessage is called.
		SyslogMessage.PrepareDeleteStatement(database.getDatabase());
		assertEquals(id, SyslogMessage.GetMessage(Timestamp.valueOf(value(db, "select time_received from syslog_message where syslog_message_id = " + id)), "127.0.0.6"));
		SyslogMessage message = SyslogMessage.ReadMessageFromDatabase(id);
		assertEquals("<iam fqdn='reader' ip='127.0.0.6' type='device' />", message.getIamElementReceived().toXml());
		assertEquals("127.0.0.6", message.getPathElementReceived().getFromIp().getHostAddress());
		assertEquals("Do", message.getPathElementReceived().getLinkProps());
		assertEquals("kept", message.getEntryElementReceived().getMessage());
		assertEquals("Reliable", message.getType());
		Connection closed = connect(DB);
		// The read statement is prepared on a connection that is then closed, so DeleteMessage
		// cannot read the entry; it must throw, and the message must still exist.
		EntryElement.PrepareReadStatement(closed);
		closed.close();
		try {
			SyslogMessage.DeleteMessage(id);
			fail();
		} catch (SQLException e) {
			assertTrue(SyslogMessage.MessageExist(id));
		}
		// With the read statement prepared again on a live connection, the delete also removes the
		// message's iam, path and entry rows, checked below.
		EntryElement.PrepareReadStatement(database.getDatabase());
		SyslogMessage.DeleteMessage(id);
		assertFalse(SyslogMessage.MessageExist(id));
		assertEquals(0, count(db, "select * from iam_element where ip = '127.0.0.6'"));
		assertEquals(0, count(db, "select * from path_element where from_ip = '127.0.0.6'"));
		assertEquals(0, count(db, "select * from entry_element where tag = 'readback'"));
		database.getDatabase().close();
	}
}
