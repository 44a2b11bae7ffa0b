/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project: receives the MSGs of a channel, in order, on the channel's worker thread. */
package org.beepcore.beep.core;

public interface RequestHandler {
	void receiveMSG(MessageMSG message);
}
