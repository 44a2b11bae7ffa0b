/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project: reads the body of a received message and gives its MIME headers. */
package org.beepcore.beep.core;

import java.io.InputStream;
import java.util.Map;

public class InputDataStreamAdapter extends InputStream {
	private final Map<String, String> headers;
	private final byte[] data;
	private int pos;

	InputDataStreamAdapter(Map<String, String> headers, byte[] data, int start) {
		this.headers = headers;
		this.data = data;
		this.pos = start;
	}

	public synchronized int read() {
		return pos < data.length ? data[pos++] & 0xff : -1;
	}

	public synchronized int read(byte[] b, int off, int len) {
		if (len == 0)
			return 0;
		if (pos >= data.length)
			return -1;
		int n = Math.min(len, data.length - pos);
		System.arraycopy(data, pos, b, off, n);
		pos += n;
		return n;
	}

	public synchronized int available() {
		return data.length - pos;
	}

	/** Header names match case-insensitively; Content-Type and Content-Transfer-Encoding have the RFC 3080 defaults. */
	public String getHeaderValue(String name) throws BEEPException {
		String value = headers.get(name);
		if (value == null && "Content-Type".equalsIgnoreCase(name))
			return "application/octet-stream";
		if (value == null && "Content-Transfer-Encoding".equalsIgnoreCase(name))
			return "binary";
		return value;
	}
}
