package gov.nist.registry.syslog;

/**
 * Error of the syslog side, carrying the RFC 3195 reply code, its reason and the class that
 * raised it.
 */
public class SyslogException extends Exception {

	private static final long serialVersionUID = 1L;

	private int code;

	private String reason;

	private Class source;

	public SyslogException(int code) {
		this(code, "Error " + code, null);
	}

	public SyslogException(int code, String reason, Class source) {
		super(reason);
		this.code = code;
		this.reason = reason;
		this.source = source;
	}

	/**
	 * Passes another SyslogException on, keeping its code, reason and source.
	 */
	public SyslogException(SyslogException e) {
		this(e.getCode(), e.getReason(), e.getSource());
	}

	public int getCode() {
		return code;
	}

	public String getReason() {
		return reason;
	}

	public Class getSource() {
		return source;
	}
}
