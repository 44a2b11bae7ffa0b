/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project: a wait ended without a reply (interrupt or session closed). */
package org.beepcore.beep.core;

public class BEEPInterruptedException extends BEEPException {
	public BEEPInterruptedException(String message) {
		super(message);
	}
}
