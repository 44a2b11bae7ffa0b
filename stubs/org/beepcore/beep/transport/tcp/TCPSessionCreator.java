/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project: opens BEEP sessions over TCP, as initiator or listener. */
package org.beepcore.beep.transport.tcp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.ProfileRegistry;

public class TCPSessionCreator {
	/** One server socket per port, kept open so that callers can loop on listen without binding again. */
	private static final Map<Integer, ServerSocket> servers = new HashMap<>();

	private TCPSessionCreator() {
	}

	/** Connects and returns the session once greetings are exchanged; the initiator offers no profiles. */
	public static TCPSession initiate(InetAddress host, int port) throws BEEPException {
		Socket socket;
		try {
			socket = new Socket(host, port);
		} catch (IOException e) {
			throw new BEEPException(e);
		}
		return new TCPSession(socket, new ProfileRegistry(), true);
	}

	/**
	 * Waits for one connection on the port (all local addresses) and returns its session, which then runs on its own
	 * thread. Its greeting lists the registry's profiles whose listeners advertise them.
	 */
	public static TCPSession listen(int port, ProfileRegistry registry) throws BEEPException {
		ServerSocket server;
		try {
			synchronized (servers) {
				server = servers.get(port);
				if (server == null) {
					server = new ServerSocket(port);
					servers.put(port, server);
				}
			}
			return new TCPSession(server.accept(), registry, false);
		} catch (IOException e) {
			throw new BEEPException(e);
		}
	}
}
