package gov.nist.registry.syslog.util;

/**
 * Pads strings to the fixed column widths of the file lines.
 */
public class StringPadder {

	/**
	 * Appends pad to s until it is length characters long; a longer s is returned unchanged.
	 */
	public static String rightPad(String s, String pad, int length) {
		StringBuffer b = new StringBuffer(s);
		while (b.length() < length) {
			b.append(pad);
		}
		return b.toString();
	}
}
