/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project: an outgoing message body given as text (sent as UTF-8). */
package org.beepcore.beep.core;

import java.nio.charset.StandardCharsets;

public class StringOutputDataStream extends OutputDataStream {
	public StringOutputDataStream(String data) {
		super("text/plain; charset=UTF-8", data.getBytes(StandardCharsets.UTF_8));
	}
}
