package gov.nist.registry.syslog.reliable;

import gov.nist.registry.syslog.cooked.SyslogProfile;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A device of its own, not the stand-in: plain BEEP frames (RFC 3080/3081) on one channel, from a
 * local address of choice.
 */
class FrameDevice implements Closeable {

	final Socket socket;

	final InputStream in;

	final OutputStream out;

	final long[] seqno = new long[2];

	int msgno;

	/** Exchanges greetings and starts channel 1 with the iam piggybacked. */
	FrameDevice(InetAddress local, int port, String iam) throws IOException {
		socket = new Socket(InetAddress.getLoopbackAddress(), port, local, 0);
		in = new BufferedInputStream(socket.getInputStream());
		out = socket.getOutputStream();
		frame("RPY", 0, 0, "<greeting />");
		read();
		frame("MSG", 0, 1, "<start number='1'><profile uri='" + SyslogProfile.SYS_URI + "'>"
				+ iam.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</profile></start>");
		read();
	}

	/** Sends one element on channel 1 and returns the reply's payload. */
	String send(String xml) throws IOException {
		frame("MSG", 1, msgno++, xml);
		return read();
	}

	void frame(String type, int channel, int number, String xml) throws IOException {
		byte[] payload = ("Content-Type: application/beep+xml\r\n\r\n" + xml).getBytes(StandardCharsets.UTF_8);
		out.write((type + " " + channel + " " + number + " . " + seqno[channel] + " " + payload.length + "\r\n")
				.getBytes(StandardCharsets.US_ASCII));
		out.write(payload);
		out.write("END\r\n".getBytes(StandardCharsets.US_ASCII));
		out.flush();
		seqno[channel] += payload.length;
	}

	/** The payload of the next frame, SEQ frames passed over. */
	String read() throws IOException {
		String[] header;
		do {
			header = line().split(" ");
		} while (header[0].equals("SEQ"));
		String payload = new String(in.readNBytes(Integer.parseInt(header[5])), StandardCharsets.UTF_8);
		line();
		return payload;
	}

	String line() throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) != '\n';) {
			if (c == -1)
				throw new IOException("connection closed");
			line.append((char) c);
		}
		return line.toString().trim();
	}

	public void close() throws IOException {
		socket.close();
	}
}
