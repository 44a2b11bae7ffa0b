/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project: a StartChannelListener refuses a channel; sent to the peer as ERR. */
package org.beepcore.beep.core;

public class StartChannelException extends BEEPError {
	public StartChannelException(int code, String message) {
		super(code, message);
	}
}
