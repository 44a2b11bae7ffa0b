package gov.nist.registry.atna;

/**
 * Error met while reading or storing an audit message; source is the object that raised it.
 */
public class ATNAException extends Exception {

	private static final long serialVersionUID = 1L;

	private Object source;

	public ATNAException(String message, Object source) {
		super(message);
		this.source = source;
	}

	public Object getSource() {
		return source;
	}
}
