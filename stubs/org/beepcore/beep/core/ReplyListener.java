/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project:
 * receives the reply to a sent MSG. Called on the session's reading thread, so it must not block. */
package org.beepcore.beep.core;

public interface ReplyListener {
	void receiveRPY(Message message);

	void receiveERR(Message message);

	/** The channel or session closed before the reply came. */
	void abort(String reason);
}
