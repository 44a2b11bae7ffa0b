/*
 * Runs BSDCollector in its own JVM on a newly dropped database and feeds it UDP datagrams. The
 * first test sends an empty datagram and then one BSD message carrying messagesexamples.txt, and
 * expects a single entry with two participants and one source; the second starts on a database
 * named for a past month and finds its row in the current month's database.
 */
package gov.nist.registry.syslog.bsd;

import static gov.nist.registry.TestSupport.*;
import static org.junit.Assert.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/**
 * BSD syslog over UDP: BSDCollector started in its own JVM, fed with datagrams.
 */
public class BSDCollectorTest {

	/**
	 * One UTF-8 datagram to loopback per call, from a socket closed straight after.
	 */
	static void send(int port, String message) throws Exception {
		byte[] data = message.getBytes(StandardCharsets.UTF_8);
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
		}
	}

	@Test
	public void datagramWithAuditMessageIsStoredAndEmptyOneDropped() throws Exception {
		String db = "syslog_test_bsd_udp";
		int port = startOnNewDatabase("gov.nist.registry.syslog.bsd.BSDCollector", db);
		// Sent first; the final count of 1 shows it adds no entry.
		send(port, "");
		send(port, new BSDMessage(10, 4, "localhost", "udp", new String(Files.readAllBytes(Paths.get("messagesexamples.txt")),
				StandardCharsets.UTF_8).trim()).toString());
		try (Connection c = connect(db)) {
			assertEquals(1, awaitRows(c, "select * from entry_element e join syslog_message m using (entry_id)"
					+ " where e.tag = 'udp' and e.facility = 10 and e.severity = 4 and m.type = 'BSD_Udp'", 1));
			assertEquals(2, awaitRows(c, "select * from audit_message_participant", 2));
			assertEquals(1, count(c, "select * from audit_message_source"));
			// Gives a late row from the empty datagram time to show before the final count.
			Thread.sleep(500);
			assertEquals(1, count(c, "select * from entry_element"));
		}
	}

	@Test
	public void monthRollOverWritesThroughTheUdpServer() throws Exception {
		// The current month's database is not dropped, so a tag built from the clock keeps rows of
		// earlier runs out of the match.
		String tag = "udproll" + System.currentTimeMillis() % 1000000;
		// Named for February 2000 in MM-yyyy form, unlike the current month opened below.
		int port = startOnNewDatabase("gov.nist.registry.syslog.bsd.BSDCollector", "syslog_02-2000");
		send(port, new BSDMessage(1, 5, "localhost", tag, "rolled").toString());
		try (Connection c = connect("syslog_" + new SimpleDateFormat("MM-yyyy").format(new Date()))) {
			assertEquals(1, awaitRows(c, "select * from entry_element e join syslog_message m using (entry_id)"
					+ " where e.tag = '" + tag + "' and m.type = 'BSD_Udp'", 1));
		}
	}
}
