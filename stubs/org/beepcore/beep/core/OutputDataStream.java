/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project:
 * the content of an outgoing message, MIME headers plus body. The whole stream is sent when it is handed to sendMSG/sendRPY. */
package org.beepcore.beep.core;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class OutputDataStream {
	private final Map<String, String> headers = new LinkedHashMap<>();
	private final byte[] data;
	private boolean complete;

	protected OutputDataStream(String contentType, byte[] data) {
		this.data = data == null ? new byte[0] : data;
		setContentType(contentType);
	}

	/** Null removes the header, so the RFC 3080 default (application/octet-stream) applies. */
	public void setContentType(String contentType) {
		if (contentType == null)
			headers.remove("Content-Type");
		else
			headers.put("Content-Type", contentType);
	}

	public void setComplete() {
		complete = true;
	}

	/** The body without the headers. */
	byte[] body() {
		return data;
	}

	/** The frame payload: header lines, an empty line, then the body. */
	byte[] payload() {
		StringBuilder head = new StringBuilder();
		for (Map.Entry<String, String> h : headers.entrySet())
			head.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(head.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
		out.writeBytes(data);
		return out.toByteArray();
	}
}
