/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project: an error with a BEEP reply code (RFC 3080 section 8). */
package org.beepcore.beep.core;

public class BEEPError extends BEEPException {
	private final int code;

	public BEEPError(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
