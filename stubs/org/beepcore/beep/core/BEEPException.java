/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project: base checked exception. */
package org.beepcore.beep.core;

public class BEEPException extends Exception {
	public BEEPException(String message) {
		super(message);
	}

	public BEEPException(Throwable cause) {
		super(cause);
	}
}
