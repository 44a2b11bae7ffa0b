package gov.nist.registry.syslog.bsd;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A BSD syslog message (RFC 3164): priority from facility and severity, timestamp, host, tag and
 * content.
 */
public class BSDMessage {

	private int facility;

	private int severity;

	private Date timestamp = new Date();

	private String host;

	private String tag;

	private String content;

	public BSDMessage(int facility, int severity, String host, String tag, String content) {
		this.facility = facility;
		this.severity = severity;
		this.host = host;
		this.tag = tag;
		this.content = content;
	}

	/**
	 * The message line: &lt;PRI&gt;MMM dd HH:mm:ss host tag: content
	 */
	public String toString() {
		return "<" + (facility * 8 + severity) + ">" + new SimpleDateFormat("MMM dd HH:mm:ss").format(timestamp) + " "
				+ host + " " + tag + ": " + content;
	}
}
