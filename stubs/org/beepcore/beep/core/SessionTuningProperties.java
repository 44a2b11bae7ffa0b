/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project: there is no TLS or SASL here, so nothing is ever encrypted. */
package org.beepcore.beep.core;

public class SessionTuningProperties {
	public boolean getEncrypted() {
		return false;
	}
}
