/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project: string helpers. */
package org.beepcore.beep.util;

import java.nio.charset.StandardCharsets;

public class StringUtil {
	private StringUtil() {
	}

	public static byte[] stringToAscii(String s) {
		return s.getBytes(StandardCharsets.US_ASCII);
	}
}
