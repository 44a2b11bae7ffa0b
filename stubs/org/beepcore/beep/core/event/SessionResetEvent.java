/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project: a session reset by tuning; never fired here (no TLS or SASL). */
package org.beepcore.beep.core.event;

import org.beepcore.beep.core.Session;

public class SessionResetEvent extends SessionEvent {
	public SessionResetEvent(Session session) {
		super(session);
	}
}
