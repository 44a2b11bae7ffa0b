/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project:
 * a BEEP channel (RFC 3080). Incoming MSGs are handled in order on one worker thread per channel. */
package org.beepcore.beep.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Channel {
	public static final int STATE_INITIALIZED = 0;
	public static final int STATE_STARTING = 1;
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_CLOSING = 3;
	public static final int STATE_CLOSED = 4;

	private final Session session;
	private final int number;
	private final String profile;
	/** The local listener that accepted the start, told when the peer closes the channel; null if this side started it. */
	final StartChannelListener listener;
	private volatile RequestHandler handler;
	/** Guarded by the session's monitor, like nextMsgno, pending and worker. */
	volatile int state;
	int nextMsgno;
	final Map<Integer, ReplyListener> pending = new HashMap<>();
	private ExecutorService worker;
	/** Frames of incoming messages not yet complete, and the next expected seqno: used by the reading thread only. */
	final Map<String, ByteArrayOutputStream> partial = new HashMap<>();
	long seqIn;
	/** The ackno last sent to the peer in a SEQ frame: used by the reading thread only. */
	long seqAcked;
	/** The next seqno to send, and the end of the window the peer gave: guarded by the session's write lock. */
	long seqOut, seqLimit = Session.WINDOW;
	/** The <start> still to be answered once its piggybacked data is handled; guarded by this. */
	private MessageMSG startMessage;

	Channel(Session session, int number, String profile, StartChannelListener listener) {
		this.session = session;
		this.number = number;
		this.profile = profile;
		this.listener = listener;
		state = number == 0 ? STATE_ACTIVE : STATE_STARTING;
	}

	public Session getSession() {
		return session;
	}

	public int getNumber() {
		return number;
	}

	public String getProfile() {
		return profile;
	}

	public int getState() {
		return state;
	}

	public void setRequestHandler(RequestHandler handler) {
		this.handler = handler;
	}

	/** Sends the stream as a MSG; its RPY or ERR goes to the listener (null: ignored). */
	public void sendMSG(OutputDataStream stream, ReplyListener listener) throws BEEPException {
		int msgno;
		synchronized (session) {
			if (state != STATE_ACTIVE)
				throw new BEEPException("channel " + number + " is not open");
			msgno = nextMsgno++;
			pending.put(msgno, listener);
		}
		try {
			session.send(Message.MESSAGE_TYPE_MSG, this, msgno, stream.payload());
		} catch (BEEPException e) {
			synchronized (session) {
				pending.remove(msgno);
			}
			throw e;
		}
	}

	/** Asks the peer to close the channel and waits for its <ok />; closing channel 0 ends the session. */
	public void close() throws BEEPException {
		if (number == 0) {
			session.terminate("channel 0 closed");
			return;
		}
		synchronized (session) {
			if (state != STATE_ACTIVE)
				throw new BEEPException("channel " + number + " is not open");
			state = STATE_CLOSING;
		}
		Message reply = session.request("<close number='" + number + "' code='200' />");
		if (reply.getMessageType() == Message.MESSAGE_TYPE_ERR) {
			synchronized (session) {
				if (state == STATE_CLOSING)
					state = STATE_ACTIVE;
			}
			throw Session.error(reply);
		}
		closed("channel " + number + " closed");
	}

	void sendReply(int type, int msgno, OutputDataStream stream) throws BEEPException {
		if (msgno == -1)
			replyToStart(stream);
		else
			session.send(type, this, msgno, stream.payload());
	}

	synchronized void setStartMessage(MessageMSG start) {
		startMessage = start;
	}

	/**
	 * Answers the <start> that carried piggybacked data. The reply (RPY or ERR) to the piggybacked message, msgno -1,
	 * travels as the content of the <profile> element of that answer (RFC 3080 section 2.3.1.2); the initiator ignores it.
	 * Without a reply (null) the answer is a plain <profile uri='...' />. Only the first call sends anything.
	 */
	synchronized void replyToStart(OutputDataStream piggybackReply) throws BEEPException {
		MessageMSG start = startMessage;
		if (start == null)
			return;
		startMessage = null;
		String content = piggybackReply == null ? "" : Session.escape(new String(piggybackReply.body(), StandardCharsets.UTF_8));
		start.sendRPY(Session.xml("<profile uri='" + Session.escape(profile) + (content.isEmpty() ? "' />" : "'>" + content + "</profile>")));
	}

	/** Runs on the worker: gives the MSG to the request handler; a MSG left unanswered by a failure gets ERR 451. */
	void receive(MessageMSG message) {
		RequestHandler h = handler;
		try {
			if (h == null)
				message.sendERR(501, "no request handler on channel " + number);
			else
				h.receiveMSG(message);
		} catch (BEEPException | RuntimeException e) {
			try {
				message.sendERR(451, "request failed: " + e);
			} catch (BEEPException ignored) {
				// already answered, or the session is gone
			}
		}
	}

	/** Queues a task on this channel's worker thread; skipped if the session has closed meanwhile. */
	Future<?> submit(Runnable task) {
		synchronized (session) {
			if (worker == null)
				worker = Executors.newSingleThreadExecutor(r -> {
					Thread t = new Thread(r, "beep-channel-" + number);
					t.setDaemon(true);
					return t;
				});
			return worker.submit(() -> {
				if (!session.closed)
					task.run();
			});
		}
	}

	/** Waits until the worker has handled what was queued on it. */
	void drain() {
		try {
			submit(() -> {
			}).get();
		} catch (Exception ignored) {
			// the worker is shut down: nothing is left to handle
		}
	}

	/** Marks the channel closed, forgets it and tells the listeners still waiting for a reply. A running handler finishes. */
	void closed(String reason) {
		List<ReplyListener> waiting;
		synchronized (session) {
			state = STATE_CLOSED;
			session.channels.remove(number, this);
			waiting = new ArrayList<>(pending.values());
			pending.clear();
			if (worker != null)
				worker.shutdown();
		}
		for (ReplyListener l : waiting)
			if (l != null)
				l.abort(reason);
	}
}
