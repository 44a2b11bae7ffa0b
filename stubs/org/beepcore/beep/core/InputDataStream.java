/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project:
 * the content of a received message. Messages are handed out only once all their frames arrived, so it is always complete. */
package org.beepcore.beep.core;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class InputDataStream {
	private final InputDataStreamAdapter adapter;

	/** With mime set the payload starts with a MIME header block ending in an empty line; otherwise it is all body. */
	InputDataStream(byte[] payload, boolean mime) {
		Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		int start = 0;
		String text = new String(payload, StandardCharsets.ISO_8859_1);
		int end = text.startsWith("\r\n") ? 0 : text.indexOf("\r\n\r\n");
		if (mime && end >= 0) {
			for (String line : text.substring(0, end).split("\r\n")) {
				int colon = line.indexOf(':');
				if (colon > 0)
					headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
			start = end == 0 ? 2 : end + 4;
		}
		adapter = new InputDataStreamAdapter(headers, payload, start);
	}

	public int available() {
		return adapter.available();
	}

	public boolean isComplete() {
		return true;
	}

	public InputDataStreamAdapter getInputStream() {
		return adapter;
	}
}
