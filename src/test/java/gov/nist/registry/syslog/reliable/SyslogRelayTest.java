package gov.nist.registry.syslog.reliable;

import static gov.nist.registry.TestSupport.*;
import static gov.nist.registry.syslog.reliable.Device.*;
import static org.junit.Assert.*;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.sql.Connection;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The reliable syslog relay, forwarding to two collectors, each in its own JVM.
 */
public class SyslogRelayTest {

	/** A device left waiting for a reply fails its test. */
	@Rule
	public Timeout timeout = Timeout.seconds(60);

	static int[] collector = new int[2];

	static Connection[] db = new Connection[2];

	@BeforeClass
	public static void startCollectors() throws Exception {
		for (int i = 0; i < 2; i++) {
			collector[i] = startOnNewDatabase("gov.nist.registry.syslog.reliable.SyslogReliableCollector", "syslog_test_relayed" + i);
			db[i] = connect("syslog_test_relayed" + i);
		}
	}

	/** Starts a relay with the configuration lines, and returns its port. */
	static int relay(int port, String... lines) throws Exception {
		File configuration = File.createTempFile("relay", ".conf", new File("target"));
		Files.write(configuration.toPath(), String.join("\n", lines).getBytes());
		start("gov.nist.registry.syslog.reliable.SyslogRelay", "" + port, configuration.getPath());
		return port;
	}

	static String stored(String tag) {
		return "select p.internal_path, i.type, p.linkprops from syslog_message m join entry_element e using (entry_id)"
				+ " join path_element p on p.path_id = m.path_id join iam_element i on i.iam_id = m.iam_id where e.tag = '" + tag + "'";
	}

	static void sendThrough(int relay, String tag) throws Exception {
		Device device = new Device(relay, IAM);
		assertEquals(OK, device.send(path("o")));
		assertEquals(OK, device.send(entry(tag, "relayed")));
	}

	@Test
	public void sendToAllReachesEachCollectorWithANestedPath() throws Exception {
		sendThrough(relay(freePort(), "SEND_TO_ALL", "localhost " + collector[0], "localhost " + collector[1]), "all");
		for (Connection c : db) {
			assertEquals(1, awaitRows(c, stored("all"), 1));
			assertTrue(value(c, "select internal_path from (" + stored("all") + ") s").contains("fromFQDN='device1'"));
			assertEquals("relay ULRIo", value(c, "select type || ' ' || linkprops from (" + stored("all") + ") s"));
		}
	}

	@Test
	public void sendToOneReachesTheFirstOnly() throws Exception {
		sendThrough(relay(freePort(), "# first only", "SEND_TO_ONE", "localhost " + collector[1], "localhost " + collector[0]), "one");
		assertEquals(1, awaitRows(db[1], stored("one"), 1));
		Thread.sleep(1000);
		assertEquals(0, count(db[0], stored("one")));
	}

	@Test
	public void pathAnnouncedAgainOnlyByItsDevice() throws Exception {
		int relay = relay(freePort(), "SEND_TO_ALL", "localhost " + collector[0]);
		assertEquals(OK, new Device(relay, IAM).send(path("o")));
		assertEquals(OK, new Device(relay, IAM).send(path("o")));
		try (FrameDevice other = new FrameDevice(InetAddress.getByName("127.0.0.2"), relay, "<iam ip='127.0.0.2' type='device'/>")) {
			assertTrue(other.send("<path fromIP='127.0.0.2' toIP='127.0.0.1' linkprops='o' pathID='1000'/>").contains("code='553'"));
		}
	}

	@Test
	public void relayPointedAtItselfIsRefused() throws Exception {
		int port = freePort();
		sendThrough(relay(port, "SEND_TO_ALL", "localhost " + port, "localhost " + collector[0]), "self");
		assertEquals(1, awaitRows(db[0], stored("self"), 1));
		Thread.sleep(1000);
		assertEquals(1, count(db[0], stored("self")));
	}
}
