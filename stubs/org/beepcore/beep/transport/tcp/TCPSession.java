/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project: a BEEP session over one TCP connection (RFC 3081). */
package org.beepcore.beep.transport.tcp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.ProfileRegistry;
import org.beepcore.beep.core.Session;

public class TCPSession extends Session {
	private final Socket socket;

	/** Starts the session on the connected socket; as initiator, returns once the peer's greeting arrived. */
	TCPSession(Socket socket, ProfileRegistry registry, boolean initiator) throws BEEPException {
		super(registry, initiator);
		this.socket = socket;
		try {
			start(new BufferedInputStream(socket.getInputStream()), new BufferedOutputStream(socket.getOutputStream()),
					"beep-session-" + socket.getRemoteSocketAddress());
		} catch (IOException e) {
			terminate(e.toString());
			throw new BEEPException(e);
		}
	}

	public Socket getSocket() {
		return socket;
	}

	protected void closeTransport() {
		try {
			socket.close();
		} catch (IOException ignored) {
		}
	}
}
