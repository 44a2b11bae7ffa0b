/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project: a StartChannelListener refuses to close a channel; sent to the peer as ERR. */
package org.beepcore.beep.core;

public class CloseChannelException extends BEEPError {
	public CloseChannelException(int code, String message) {
		super(code, message);
	}
}
