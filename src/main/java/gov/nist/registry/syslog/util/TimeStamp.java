package gov.nist.registry.syslog.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A point in time written as an XML timestamp (yyyy-MM-ddTHH:mm:ss), which fits the
 * VARCHAR(20) column of entry_element.
 */
public class TimeStamp {

	private static final String XML_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

	private Date date;

	/**
	 * The time of creation.
	 */
	public TimeStamp() {
		date = new Date();
	}

	/**
	 * Reads an XML timestamp back; anything after the seconds, such as a fraction or a zone, is
	 * left out.
	 */
	public void stringToDate(String s) throws ParseException {
		date = new SimpleDateFormat(XML_FORMAT).parse(s);
	}

	public Date getDate() {
		return date;
	}

	public String toString() {
		return new SimpleDateFormat(XML_FORMAT).format(date);
	}
}
