/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project: a ReplyListener to wait on for the reply to one MSG. */
package org.beepcore.beep.lib;

import java.util.LinkedList;

import org.beepcore.beep.core.BEEPInterruptedException;
import org.beepcore.beep.core.Message;
import org.beepcore.beep.core.ReplyListener;

public class Reply implements ReplyListener {
	private final LinkedList<Message> replies = new LinkedList<>();
	private boolean done;
	private String abortReason;

	/**
	 * Blocks until the RPY or ERR arrives. Throws BEEPInterruptedException when the thread is interrupted,
	 * when the channel or session closed first, or when the reply has already been taken.
	 */
	public synchronized Message getNextReply() throws BEEPInterruptedException {
		while (replies.isEmpty() && !done) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new BEEPInterruptedException("interrupted while waiting for a reply");
			}
		}
		if (replies.isEmpty())
			throw new BEEPInterruptedException(abortReason != null ? abortReason : "no more replies");
		return replies.removeFirst();
	}

	public synchronized void receiveRPY(Message message) {
		replies.add(message);
		done = true;
		notifyAll();
	}

	public synchronized void receiveERR(Message message) {
		receiveRPY(message);
	}

	public synchronized void abort(String reason) {
		if (!done)
			abortReason = "no reply: " + reason;
		done = true;
		notifyAll();
	}
}
