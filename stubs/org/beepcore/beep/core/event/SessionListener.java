/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project: told when the peer's greeting arrives and once when the session ends. */
package org.beepcore.beep.core.event;

public interface SessionListener {
	void greetingReceived(SessionEvent e);

	void sessionClosed(SessionEvent e);

	void sessionReset(SessionResetEvent e);
}
