package gov.nist.registry.syslog.util;

/**
 * A mutable int, used as an out parameter.
 */
public class MyInteger {

	private int value;

	public MyInteger(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
