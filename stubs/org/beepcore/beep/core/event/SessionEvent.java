/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project: an event of a session, whose source is the Session. */
package org.beepcore.beep.core.event;

import java.util.EventObject;

import org.beepcore.beep.core.Session;

public class SessionEvent extends EventObject {
	public SessionEvent(Session session) {
		super(session);
	}
}
