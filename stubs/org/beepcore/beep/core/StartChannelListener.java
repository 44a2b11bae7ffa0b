/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project: accepts channels of a profile registered in a ProfileRegistry. */
package org.beepcore.beep.core;

public interface StartChannelListener {
	/** encoding is "none" or "base64"; data is the piggybacked text as sent (null if none). */
	void startChannel(Channel channel, String encoding, String data) throws StartChannelException;

	void closeChannel(Channel channel) throws CloseChannelException;

	/** Whether the profile is listed in the greeting sent on this session. */
	boolean advertiseProfile(Session session) throws BEEPException;
}
