/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project:
 * a BEEP session (RFC 3080, framed for TCP as in RFC 3081): frames, greeting, and channel 0 management (start, close).
 * SEQ frames keep each channel's window (4096 octets): frames never go past the window the peer gave, and this side
 * reopens the peer's window once half of it is read. No ANS/NUL replies, TLS or SASL. Transports (TCPSession) supply
 * the byte streams. */
package org.beepcore.beep.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;

import javax.xml.parsers.DocumentBuilderFactory;

import org.beepcore.beep.core.event.SessionEvent;
import org.beepcore.beep.core.event.SessionListener;
import org.beepcore.beep.lib.Reply;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class Session {
	private static final int FRAME_SIZE = 4096;
	/** The window of every channel, in both directions (RFC 3081 section 3.1.4). */
	static final int WINDOW = 4096;
	private static final String[] TYPES = { "", "MSG", "RPY", "ERR" };

	private final ProfileRegistry registry;
	private final boolean initiator;
	private final Set<SessionListener> listeners = new CopyOnWriteArraySet<>();
	private final CountDownLatch greeting = new CountDownLatch(1);
	/** Guards the output stream and the channels' windows; a sender waits on it for the peer's SEQ. */
	private final Object writeLock = new Object();
	private final Channel zero;
	/** Open channels by number; guarded by this session's monitor, like nextChannel and the changes of closed. */
	final Map<Integer, Channel> channels = new HashMap<>();
	volatile boolean closed;
	private int nextChannel;
	private OutputStream out;

	/** The initiator numbers its channels 1, 3, 5...; the listener 2, 4, 6... */
	protected Session(ProfileRegistry registry, boolean initiator) {
		this.registry = registry;
		this.initiator = initiator;
		nextChannel = initiator ? 1 : 2;
		zero = new Channel(this, 0, null, null);
		zero.nextMsgno = 1; // msgno 0 of channel 0 is taken by the greetings
		channels.put(0, zero);
	}

	/** Sends the greeting and starts the reading thread; the initiator then waits for the peer's greeting. */
	protected void start(InputStream in, OutputStream out, String name) throws BEEPException {
		this.out = out;
		StringBuilder g = new StringBuilder("<greeting>");
		for (String uri : registry.advertised(this))
			g.append("<profile uri='").append(escape(uri)).append("' />");
		send(Message.MESSAGE_TYPE_RPY, zero, 0, xml(g.append("</greeting>").toString()).payload());
		Thread reader = new Thread(() -> read(in), name);
		reader.setDaemon(true);
		reader.start();
		if (initiator) {
			try {
				greeting.await();
			} catch (InterruptedException e) {
				terminate("interrupted while waiting for the greeting");
			}
			if (closed)
				throw new BEEPException("session closed before the greeting arrived");
		}
	}

	/** Closes the transport; further calls must do nothing. */
	protected abstract void closeTransport();

	public void addSessionListener(SessionListener listener) {
		listeners.add(listener);
	}

	/** Always null: without TLS or SASL there are no tuning properties. */
	public SessionTuningProperties getTuningProperties() {
		return null;
	}

	/**
	 * Starts a channel of the profile, with optional piggybacked data, and returns it once the peer accepted.
	 * Throws BEEPError with the peer's code if it refused, BEEPException if the session closed.
	 */
	public Channel startChannel(String uri, boolean base64Encoding, String data) throws BEEPException, BEEPError {
		Channel ch;
		synchronized (this) {
			if (closed)
				throw new BEEPException("session is closed");
			ch = new Channel(this, nextChannel, uri, null);
			nextChannel += 2;
			channels.put(ch.getNumber(), ch);
		}
		String start = "<start number='" + ch.getNumber() + "'><profile uri='" + escape(uri) + "'";
		if (data == null)
			start += " />";
		else if (base64Encoding)
			start += " encoding='base64'>" + Base64.getEncoder().encodeToString(data.getBytes(StandardCharsets.UTF_8)) + "</profile>";
		else
			start += ">" + escape(data) + "</profile>";
		try {
			Message reply = request(start + "</start>");
			if (reply.getMessageType() == Message.MESSAGE_TYPE_ERR)
				throw error(reply);
		} catch (BEEPException e) {
			ch.closed(e.getMessage());
			throw e;
		}
		synchronized (this) {
			if (ch.state == Channel.STATE_STARTING)
				ch.state = Channel.STATE_ACTIVE;
		}
		return ch;
	}

	/**
	 * Releases the session (RFC 3080 section 2.4): sends the close of channel 0, waits for the peer's <ok />, then
	 * closes the transport and fires sessionClosed. Throws BEEPError if the peer declined; the session then stays open.
	 */
	public void close() throws BEEPException {
		Message reply = request("<close number='0' code='200' />");
		if (reply.getMessageType() == Message.MESSAGE_TYPE_ERR)
			throw error(reply);
		close("session released", false);
	}

	/** Ends the session: sends the close of channel 0 without waiting, closes the transport, fires sessionClosed. */
	public void terminate(String reason) {
		close(reason, true);
	}

	/** Sends a management MSG on channel 0 and waits for its reply. */
	Message request(String xml) throws BEEPException {
		Reply reply = new Reply();
		zero.sendMSG(xml(xml), reply);
		return reply.getNextReply();
	}

	/** Sends a message as frames of at most FRAME_SIZE bytes within the channel's window, none interleaved with another message of the channel. */
	void send(int type, Channel ch, int msgno, byte[] payload) throws BEEPException {
		if (closed || ch.state == Channel.STATE_CLOSED)
			throw new BEEPException("channel " + ch.getNumber() + " is closed");
		try {
			write(type, ch, msgno, payload);
		} catch (IOException e) {
			close(e.toString(), false);
			throw new BEEPException(e);
		}
	}

	private void write(int type, Channel ch, int msgno, byte[] payload) throws IOException {
		synchronized (ch) {
			int off = 0;
			do {
				synchronized (writeLock) {
					int size;
					while ((size = (int) Math.min(Math.min(FRAME_SIZE, payload.length - off), (ch.seqLimit - ch.seqOut) & 0xFFFFFFFFL)) == 0
							&& off < payload.length) {
						if (closed)
							throw new IOException("session closed while waiting for the peer's window");
						try {
							writeLock.wait();
						} catch (InterruptedException e) {
							throw new InterruptedIOException("interrupted while waiting for the peer's window");
						}
					}
					String more = off + size < payload.length ? "*" : ".";
					String header = TYPES[type] + " " + ch.getNumber() + " " + msgno + " " + more + " " + ch.seqOut + " " + size + "\r\n";
					out.write(header.getBytes(StandardCharsets.US_ASCII));
					out.write(payload, off, size);
					out.write("END\r\n".getBytes(StandardCharsets.US_ASCII));
					out.flush();
					ch.seqOut = (ch.seqOut + size) & 0xFFFFFFFFL;
					off += size;
				}
			} while (off < payload.length);
		}
	}

	/** Reopens the peer's window on the channel once half of it is read: SEQ channel ackno window. */
	private void acknowledge(Channel ch) throws IOException {
		if (((ch.seqIn - ch.seqAcked) & 0xFFFFFFFFL) < WINDOW / 2)
			return;
		ch.seqAcked = ch.seqIn;
		synchronized (writeLock) {
			out.write(("SEQ " + ch.getNumber() + " " + ch.seqIn + " " + WINDOW + "\r\n").getBytes(StandardCharsets.US_ASCII));
			out.flush();
		}
	}

	/** The reading thread: parses frames, joins them into messages and hands the complete ones out. */
	private void read(InputStream in) {
		String reason = "connection closed by the peer";
		try {
			String line;
			while ((line = readLine(in)) != null) {
				String[] f = line.split(" ");
				if (f.length == 4 && f[0].equals("SEQ")) {
					Channel ch;
					synchronized (this) {
						ch = channels.get(Integer.parseInt(f[1]));
					}
					synchronized (writeLock) {
						if (ch != null) // a SEQ may still come for a channel just closed
							ch.seqLimit = (Long.parseLong(f[2]) + Long.parseLong(f[3])) & 0xFFFFFFFFL;
						writeLock.notifyAll();
					}
					continue;
				}
				int type = f.length == 6 ? List.of(TYPES).indexOf(f[0]) : -1;
				if (type < 1 || !(f[3].equals(".") || f[3].equals("*")))
					throw new BEEPException("unsupported frame: " + line);
				int msgno = Integer.parseInt(f[2]);
				long seqno = Long.parseLong(f[4]);
				int size = Integer.parseInt(f[5]);
				byte[] data = in.readNBytes(size);
				if (data.length != size || !"END".equals(readLine(in)))
					throw new BEEPException("frame without its END trailer");
				Channel ch;
				synchronized (this) {
					ch = channels.get(Integer.parseInt(f[1]));
				}
				if (ch == null || seqno != ch.seqIn)
					throw new BEEPException("frame for a channel not open or out of sequence: " + line);
				ch.seqIn = (ch.seqIn + size) & 0xFFFFFFFFL;
				acknowledge(ch);
				String key = f[0] + " " + msgno;
				ByteArrayOutputStream buf = ch.partial.computeIfAbsent(key, k -> new ByteArrayOutputStream());
				buf.write(data, 0, size);
				if (f[3].equals(".")) {
					ch.partial.remove(key);
					deliver(ch, type, msgno, new InputDataStream(buf.toByteArray(), true));
				}
			}
		} catch (IOException | BEEPException | RuntimeException e) {
			if (!closed)
				reason = e.toString();
		}
		close(reason, false);
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != '\n') {
			if (c == -1) {
				if (line.length() == 0)
					return null;
				throw new IOException("connection closed inside a frame");
			}
			line.append((char) c);
		}
		if (line.length() == 0 || line.charAt(line.length() - 1) != '\r')
			throw new IOException("line not ended by CRLF");
		return line.substring(0, line.length() - 1);
	}

	private void deliver(Channel ch, int type, int msgno, InputDataStream data) throws BEEPException {
		if (type == Message.MESSAGE_TYPE_MSG) {
			MessageMSG m = new MessageMSG(ch, msgno, data);
			ch.submit(ch == zero ? () -> manage(m) : () -> ch.receive(m));
		} else if (ch == zero && msgno == 0 && greeting.getCount() > 0) {
			if (type == Message.MESSAGE_TYPE_ERR)
				throw new BEEPException("the peer refused the session");
			for (SessionListener l : listeners)
				l.greetingReceived(new SessionEvent(this));
			greeting.countDown(); // after the event, so initiate returns only once it was fired
		} else {
			ReplyListener l;
			synchronized (this) {
				if (!ch.pending.containsKey(msgno))
					throw new BEEPException("reply to no MSG: " + msgno + " on channel " + ch.getNumber());
				l = ch.pending.remove(msgno);
			}
			Message m = new Message(ch, msgno, type, data);
			if (l != null && type == Message.MESSAGE_TYPE_RPY)
				l.receiveRPY(m);
			else if (l != null)
				l.receiveERR(m);
		}
	}

	/** Runs on channel 0's worker: answers <start> and <close>. */
	private void manage(MessageMSG m) {
		try {
			Element e;
			int number;
			try {
				e = parse(m);
				number = Integer.parseInt(e.getAttribute("number"));
			} catch (BEEPException | NumberFormatException x) {
				m.sendERR(500, "malformed request: " + x.getMessage());
				return;
			}
			if (e.getTagName().equals("start"))
				startRequested(m, e, number);
			else if (e.getTagName().equals("close"))
				closeRequested(m, number);
			else
				m.sendERR(500, "unknown element " + e.getTagName());
		} catch (BEEPException ignored) {
			// the answer could not be sent: the session is gone
		}
	}

	private void startRequested(MessageMSG m, Element start, int number) throws BEEPException {
		boolean taken;
		synchronized (this) {
			taken = channels.containsKey(number);
		}
		if (taken || number <= 0 || (number % 2 == 1) == initiator) { // the peer's numbers are odd if it initiated
			m.sendERR(501, "channel number " + number + " is not available");
			return;
		}
		NodeList profiles = start.getElementsByTagName("profile");
		for (int i = 0; i < profiles.getLength(); i++) {
			Element p = (Element) profiles.item(i);
			String uri = p.getAttribute("uri");
			StartChannelListener listener = registry.getStartChannelListener(uri);
			if (listener == null)
				continue;
			String encoding = "base64".equals(p.getAttribute("encoding")) ? "base64" : "none";
			String data = p.getTextContent().isEmpty() ? null : p.getTextContent();
			Channel ch = new Channel(this, number, uri, listener);
			synchronized (this) {
				channels.put(number, ch);
			}
			try {
				listener.startChannel(ch, encoding, data);
			} catch (StartChannelException | RuntimeException x) {
				ch.closed("start refused");
				m.sendERR(x instanceof BEEPError ? ((BEEPError) x).getCode() : 550, x.getMessage());
				return;
			}
			synchronized (this) {
				if (ch.state == Channel.STATE_STARTING)
					ch.state = Channel.STATE_ACTIVE;
			}
			ch.setStartMessage(m);
			if (data != null) {
				// The piggyback goes to the request handler as MSG number -1; its reply rides in the answer to <start>.
				byte[] bytes = encoding.equals("base64") ? Base64.getMimeDecoder().decode(data) : data.getBytes(StandardCharsets.UTF_8);
				MessageMSG piggyback = new MessageMSG(ch, -1, new InputDataStream(bytes, false));
				Future<?> done = ch.submit(() -> ch.receive(piggyback));
				try {
					done.get(); // answers to channel 0 MSGs keep their order
				} catch (Exception ignored) {
				}
			}
			ch.replyToStart(null);
			return;
		}
		m.sendERR(550, "none of the requested profiles is available");
	}

	private void closeRequested(MessageMSG m, int number) throws BEEPException {
		// A close is answered once the channels it ends have handled the MSGs they received.
		List<Channel> ending;
		synchronized (this) {
			ending = new ArrayList<>(channels.values());
		}
		for (Channel ch : ending)
			if (ch != zero && (number == 0 || ch.getNumber() == number))
				ch.drain();
		if (number == 0) {
			m.sendRPY(xml("<ok />"));
			close("session closed by the peer", false);
			return;
		}
		Channel ch;
		synchronized (this) {
			ch = channels.get(number);
		}
		if (ch == null) {
			m.sendERR(550, "channel " + number + " is not open");
			return;
		}
		try {
			if (ch.listener != null)
				ch.listener.closeChannel(ch);
		} catch (CloseChannelException x) {
			m.sendERR(x.getCode(), x.getMessage());
			return;
		}
		ch.closed("channel " + number + " closed by the peer");
		m.sendRPY(xml("<ok />"));
	}

	/** Ends the session once: every channel closes, waiting reply listeners are aborted, sessionClosed fires. */
	private void close(String reason, boolean notifyPeer) {
		List<Channel> open;
		int msgno;
		synchronized (this) {
			if (closed)
				return;
			closed = true;
			open = new ArrayList<>(channels.values());
			msgno = zero.nextMsgno++;
		}
		if (notifyPeer && out != null) {
			try {
				write(Message.MESSAGE_TYPE_MSG, zero, msgno, xml("<close number='0' code='200' />").payload());
			} catch (IOException ignored) {
			}
		}
		closeTransport();
		synchronized (writeLock) {
			writeLock.notifyAll(); // senders waiting for a window give up
		}
		greeting.countDown();
		for (Channel ch : open)
			ch.closed("session closed: " + reason);
		SessionEvent event = new SessionEvent(this);
		for (SessionListener l : listeners) {
			try {
				l.sessionClosed(event);
			} catch (RuntimeException ignored) {
			}
		}
	}

	static ByteOutputDataStream xml(String text) {
		ByteOutputDataStream stream = new ByteOutputDataStream("application/beep+xml", text.getBytes(StandardCharsets.UTF_8));
		stream.setComplete();
		return stream;
	}

	/** Escapes text for element content and for attribute values in single quotes. */
	static String escape(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;");
	}

	static Element parse(Message m) throws BEEPException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(m.getDataStream().getInputStream()).getDocumentElement();
		} catch (Exception e) {
			throw new BEEPException("malformed XML: " + e.getMessage());
		}
	}

	/** The BEEPError carried by an ERR: <error code='NNN'>reason</error>. */
	static BEEPError error(Message m) {
		try {
			Element e = parse(m);
			return new BEEPError(Integer.parseInt(e.getAttribute("code")), e.getTextContent());
		} catch (BEEPException | NumberFormatException e) {
			return new BEEPError(500, "malformed error reply");
		}
	}
}
