/*
 * Launches two collector processes at class setup, each on its own new database, then each test
 * writes a relay configuration, starts a relay process on a chosen port and checks which collector
 * databases receive the entries sent through it. The collector ports and database connections are
 * static and shared by all tests, so every test picks its own tag and queries only rows with that
 * tag. stored(tag) builds the base query that the tests run directly or wrap as a subquery.
 */
package gov.nist.registry.syslog.reliable;

import static gov.nist.registry.TestSupport.*;
import static gov.nist.registry.syslog.reliable.Device.*;
import static org.junit.Assert.*;

import gov.nist.registry.syslog.cooked.SyslogProfile;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;

import org.beepcore.beep.core.Channel;
import org.beepcore.beep.core.ProfileRegistry;
import org.beepcore.beep.core.Session;
import org.beepcore.beep.core.StartChannelListener;
import org.beepcore.beep.transport.tcp.TCPSessionCreator;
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

	/**
	 * Ports of the two collectors, indexed in step with db.
	 */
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
		// The file is created under target, so that directory must exist; createTempFile gives
		// each relay a distinct name.
		File configuration = File.createTempFile("relay", ".conf", new File("target"));
		Files.write(configuration.toPath(), String.join("\n", lines).getBytes());
		// The relay's arguments are its listening port, then the configuration path; the port
		// returned is the one passed in, so callers supply a free one.
		start("gov.nist.registry.syslog.reliable.SyslogRelay", "" + port, configuration.getPath());
		return port;
	}

	static String stored(String tag) {
		// One row per stored message with the given entry tag, joining its path and iam rows.
		return "select p.internal_path, i.type, p.linkprops from syslog_message m join entry_element e using (entry_id)"
				+ " join path_element p on p.path_id = m.path_id join iam_element i on i.iam_id = m.iam_id where e.tag = '" + tag + "'";
	}

	static void sendThrough(int relay, String tag) throws Exception {
		// A fresh device connection announces path "o" before its entry, and both elements must be
		// answered OK.
		Device device = new Device(relay, IAM);
		assertEquals(OK, device.send(path("o")));
		assertEquals(OK, device.send(entry(tag, "relayed")));
	}

	@Test
	public void sendToAllReachesEachCollectorWithANestedPath() throws Exception {
		// The configuration is a mode line followed by one "host port" line per next hop.
		sendThrough(relay(freePort(), "SEND_TO_ALL", "localhost " + collector[0], "localhost " + collector[1]), "all");
		for (Connection c : db) {
			assertEquals(1, awaitRows(c, stored("all"), 1));
			assertTrue(value(c, "select internal_path from (" + stored("all") + ") s").contains("fromFQDN='device1'"));
			assertEquals("relay ULRIo", value(c, "select type || ' ' || linkprops from (" + stored("all") + ") s"));
		}
	}

	@Test
	public void sendToOneReachesTheFirstOnly() throws Exception {
		// A line starting with "#" comes first, and collector 1 is listed before collector 0, so
		// only collector 1 should receive the entry.
		sendThrough(relay(freePort(), "# first only", "SEND_TO_ONE", "localhost " + collector[1], "localhost " + collector[0]), "one");
		assertEquals(1, awaitRows(db[1], stored("one"), 1));
		// The pause gives a late forward to collector 0 time to land before its absence is
		// asserted.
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
		// The relay's own port is one of its next hops, yet the entry reaches collector 0 exactly
		// once, checked again after a one-second pause.
		sendThrough(relay(port, "SEND_TO_ALL", "localhost " + port, "localhost " + collector[0]), "self");
		assertEquals(1, awaitRows(db[0], stored("self"), 1));
		Thread.sleep(1000);
		assertEquals(1, count(db[0], stored("self")));
	}

	@Test
	public void entryTakesAKnownPathOrNeedsOne() throws Exception {
		int relay = relay(freePort(), "SEND_TO_ALL", "localhost " + collector[0]);
		assertEquals(OK, new Device(relay, IAM).send(path("o")));
		// pathID='1000' is spliced into the entry by replacing its opening "<entry".
		assertEquals(OK, new Device(relay, IAM).send(entry("known", "x").replace("<entry", "<entry pathID='1000'")));
		assertEquals(1, awaitRows(db[0], stored("known"), 1));
		assertTrue(value(db[0], "select internal_path from (" + stored("known") + ") s").contains("pathID='1000'"));
		assertTrue(new Device(relay, IAM).send(entry("pathless", "x")).contains("code='553'"));
		Thread.sleep(1000);
		assertEquals(0, count(db[0], stored("pathless")));
	}

	/** A next hop that starts the channel, then ends the session on the first element. */
	static int failingHop() throws Exception {
		int port = freePort();
		ProfileRegistry registry = new ProfileRegistry();
		registry.addStartChannelListener(SyslogProfile.SYS_URI, new StartChannelListener() {
			public void startChannel(Channel channel, String encoding, String data) {
				channel.setRequestHandler(m -> {
					// Msgno -1 is the data piggybacked on the channel start, so the start succeeds
					// and only the first real element ends the session.
					if (m.getMsgno() != -1)
						m.getChannel().getSession().terminate("failing hop");
				});
			}

			public void closeChannel(Channel channel) {
			}

			public boolean advertiseProfile(Session session) {
				return true;
			}
		}, null);
		// listen blocks, so it runs on a daemon thread; the port is returned without waiting for
		// the listener to be ready.
		Thread hop = new Thread(() -> {
			try {
				TCPSessionCreator.listen(port, registry);
			} catch (Exception e) {
			}
		});
		hop.setDaemon(true);
		hop.start();
		return port;
	}

	@Test
	public void failingNextHopStopsNoOther() throws Exception {
		sendThrough(relay(freePort(), "SEND_TO_ALL", "localhost " + failingHop(), "localhost " + collector[0]), "afterfailed");
		assertEquals(1, awaitRows(db[0], stored("afterfailed"), 1));
	}

	/** The established connections to port on this machine, counted at their initiating end. */
	static long connectionsTo(int port) throws Exception {
		long n = 0;
		for (String table : new String[] { "/proc/net/tcp", "/proc/net/tcp6" })
			if (new File(table).exists())
				n += Files.readAllLines(Paths.get(table)).stream().filter(l -> l.contains(String.format(":%04X 01 ", port))).count();
		return n;
	}

	@Test
	public void relayedEntryLeavesNoSessionOpen() throws Exception {
		int port = freePort();
		sendThrough(relay(port, "SEND_TO_ALL", "localhost " + port, "localhost " + collector[1]), "released");
		assertEquals(1, awaitRows(db[1], stored("released"), 1));
		// Polls for up to 50 × 200 ms, about 10 seconds, until at most one connection is left.
		for (int i = 0; i < 50 && connectionsTo(collector[1]) + connectionsTo(port) > 1; i++)
			Thread.sleep(200);
		assertEquals(0, connectionsTo(collector[1]));
		assertEquals(1, connectionsTo(port)); // the device's
	}
}
