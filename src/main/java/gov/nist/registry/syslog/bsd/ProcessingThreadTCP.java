package gov.nist.registry.syslog.bsd;

import gov.nist.registry.atna.ATNADatabase;
import gov.nist.registry.atna.ATNAException;
import gov.nist.registry.atna.messages.AuditMessage;
import gov.nist.registry.syslog.SyslogDatabase;
import gov.nist.registry.syslog.SyslogException;
import gov.nist.registry.syslog.cooked.element.EntryElement;
import gov.nist.registry.syslog.cooked.element.SyslogMessage;
import gov.nist.registry.syslog.util.Base64Coder;
import gov.nist.registry.syslog.util.MyInteger;
import gov.nist.registry.syslog.util.SyslogUtil;
import gov.nist.registry.syslog.util.TimeStamp;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Handles one BSD syslog message received over TCP, on its own thread. It pulls priority, date,
 * host and tag out of the space-separated fields, parses the embedded audit XML and stores the
 * results in one transaction.
 */
class ProcessingThreadTCP extends Thread {
	public Log log = LogFactory.getLog(getClass());

	// Message received, to parse
	String messageToParse = null;

	// Address of the device that sent the logs
	InetAddress inetAddress = null;
	// Type of the sending
	String typeInBDD = "BSD_Tcp";

	/**
	 * The no-argument constructor is private so that every instance gets a message and a sender
	 * address; run() dereferences the address.
	 */
	private ProcessingThreadTCP() {
	};

	/**
	 * Constructor that sets the message the server receive for parse
	 * 
	 * @param inMessageToParse
	 *            Message to parse
	 * @param inInetAddress
	 *            Address of the sender
	 */
	public ProcessingThreadTCP(String inMessageToParse, InetAddress inInetAddress) {
		this.messageToParse = inMessageToParse;
		this.inetAddress = inInetAddress;
	}

	/**
	 * The database of the server that received the message.
	 */
	protected ATNADatabase auditDatabase() {
		return BSDtcpServerThread.AuditDatabase;
	}

	protected void setAuditDatabase(ATNADatabase database) {
		BSDtcpServerThread.AuditDatabase = database;
	}

	/**
	 * The server's user, password and admin user, for the month roll-over.
	 */
	protected String[] login() {
		return new String[] { BSDtcpServerThread.user, BSDtcpServerThread.password, BSDtcpServerThread.rootUser };
	}

	/**
	 * Main function that calls the function that parses the message.
	 */
	public void run() {
		// The sender's textual IP is passed on because it is the fallback device address when the
		// message carries no usable host.
		parseMessage(messageToParse, inetAddress.getHostAddress(), typeInBDD);
	}

	/**
	 * 
	 * Parse well or badly formated message. This function is designed to fit
	 * with the specification that allow only one space separator BUT all vendor
	 * are not respecting if. So this function scann the string and found on
	 * information on each space.
	 * 
	 * @param messageReceived
	 *            Message to parse
	 * @param inetAddress
	 *            Ip Address of the Sender
	 * @param typeInBDD
	 *            Type of message for the database ( permit the identification
	 *            of the message into database if multiple servers are running
	 *            on the machine)
	 */
	protected void parseMessage(String messageReceived, String inetAddress, String typeInBDD) {
		messageReceived = messageReceived.trim();
		int facility = -1;
		int severity = -1;
		TimeStamp time = new TimeStamp(); // Date format

		Timestamp headerTime = null;

		// String that receive the message if it has not been parsed.
		String notParsed = new String();
		AuditMessage auditMessage = null;

		// Variable use to fill in the syslog
		StringBuffer strBuffNotParsed = new StringBuffer();

		log.debug("messageReceived :" + messageReceived);
		System.out.println("messageReceived :" + messageReceived);
		// Splitting on single spaces turns runs of spaces into empty parts, e.g. "Sep  5" gives
		// "Sep", "", "5". An empty part fits no branch below, so it is skipped.
		String[] tableOfString = messageReceived.split(" ");
		log.debug("split message in " + tableOfString.length + " parts");

		int i = 0;
		boolean priorityFound = false;
		String month = new String();
		boolean monthFound = false;
		String day = new String();
		boolean dayFound = false;
		String timeS = new String();
		boolean timeFound = false;
		String address = new String();
		boolean addressFound = false;
		String tag = "";
		boolean tagFound = false;
		boolean xmlBeginningFound = false;
		boolean auditMessageBeginningFound = false;
		String xmlToParse = new String();

		// Each part goes to the first branch whose length test fits and whose field is not yet
		// found. A part that fails that branch's parse is not tried against later branches. So
		// before a month is found, any 3-character part (e.g. a tag "app") is tried as a month and
		// lost if it fails.
		for (i = 0; i < tableOfString.length; i++) {
			String part = tableOfString[i];
			log.debug("Analysing ... " + part + " length [" + part.length() + "] ");
			// A '>' at index 4 or lower allows one to three digits. Text after '>' in the same
			// part is the month when no space follows the priority, e.g. "<34>Oct".
			if (part.length() > 2 && !priorityFound && part.charAt(0) == '<' && part.indexOf('>') != -1
					&& part.indexOf('>') < 5 && !monthFound) {
				log.debug("trying to find priority And/Or month");
				try {
					int priority = Integer.parseInt(part.substring(1, part.indexOf('>')));
					log.debug("priority  :" + priority);
					// Priority 34 gives facility 4 and severity 2.
					facility = priority / 8;
					severity = priority % 8;
					log.debug("facility :" + facility);
					log.debug("severity :" + severity);
					priorityFound = true;
					// The substring still starts with '>', which is stripped next. For a bare
					// "<34>" the month stays ">" and is left for a later part.
					month = part.substring(part.indexOf('>'));
					if (month.length() > 1) {
						month = month.substring(1);
					}
					log.debug("month: " + month);
					// Month names are parsed in the JVM default locale, so the accepted spellings
					// depend on it.
					if (!(month.length() <= 2)) {
						try {
							SimpleDateFormat f = new SimpleDateFormat("MMM");
							f.parse(month);
							monthFound = true;
							log.debug("Month :" + month);
						} catch (ParseException e) {
							// not a month
						}
					}

				} catch (NumberFormatException exception) {
					log.debug("Error :" + exception.getMessage());
				}
			} else if (part.length() == 3 && !monthFound) {
				log.debug("trying to find month Only");
				try {
					SimpleDateFormat f = new SimpleDateFormat("MMM");
					f.parse(part);
					month = part;
					monthFound = true;
					log.debug("Month :" + month);
				} catch (ParseException e) {
					// not a month
				}
			} else if (part.length() > 0 && part.length() < 3 && !dayFound) {
				log.debug("trying to find day");
				// cas day
				try {
					SimpleDateFormat f = new SimpleDateFormat("dd");
					f.parse(part);
					day = part;
					dayFound = true;
					log.debug("Day :" + day);
				} catch (ParseException e) {
					// not a day
				}
			} else if (part.length() == 8 && !timeFound) {
				log.debug("trying to parse a time");
				// cas time
				try {
					SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
					f.parse(part);
					timeS = part;
					timeFound = true;
					log.debug("Time :" + timeS);
				} catch (ParseException e) {
					// not a time
				}
			}
			/**
			 * If next usage of this soft has to react in another way for
			 * IPV6 for instance, it is usefull to try to parse each value
			 * in order to know what kind of network adress it is.
			 */
			else if (part.length() > 6 && part.length() < 16 && !addressFound && part.indexOf("xml") == -1
					&& part.indexOf("AuditMessage") == -1) {

				log.debug("trying to parse an IP");
				// classic ip
				try {
					InetAddress.getByName(part);
					address = part;
				} catch (UnknownHostException e) {
					// bad ip
					// we take the last IP from the stack
					address = inetAddress;
				}
				addressFound = true;
				log.debug("Address :" + address);
			}

			else if (part.length() > 1 && part.length() < 33 && !tagFound) {
				log.debug("trying to parse a tag");
				if (part.indexOf("xml") == -1 && part.indexOf("AuditMessage") == -1) {
					log.debug("part.indexOf(\":\") " + part.indexOf(":"));
					if (part.indexOf(":") > -1) {
						log.debug("case : ");
						tag = part.substring(0, part.indexOf(":"));
						tagFound = true;
					} else {
						// case kiwi for example
						tag = part;
						tagFound = true;
					}
					log.debug("tag : " + tag);
				} else {
					if (part.indexOf("xml") > -1) {
						if (part.indexOf(":") > -1) {
							log.debug("case : ");
							tag = part.substring(0, part.indexOf(":"));
							tagFound = true;
						}
						xmlBeginningFound = true;
						break;
					} else if (part.indexOf("AuditMessage") > -1) {
						if (part.indexOf(":") > -1) {
							log.debug("case : ");
							tag = part.substring(0, part.indexOf(":"));
							tagFound = true;
						}
						auditMessageBeginningFound = true;
						break;
					}
				}
			}

			else if (part.indexOf("xml") > -1 || part.indexOf("AuditMessage") > -1) {
				log.debug("trying to find xml or auditMessage declaration");
				// case special if we have find the xml header.
				if (part.indexOf("xml") > -1) {
					xmlBeginningFound = true;
					break;
				} else if (part.indexOf("AuditMessage") > -1) {
					auditMessageBeginningFound = true;
					break;
				}
			}
			/**
			 * Escape the loop once the beginning of the xml has been found
			 */
			else if (auditMessageBeginningFound || xmlBeginningFound) {
				log.debug("break ");
				break;
			}
		}

		// If we have find the beginning of the xml we take the raw string,
		// maybe should be better to concatenate all the string with spaces as
		// described in rfc.
		// A part holding the letters xml or AuditMessage only marks where the XML may begin: it is
		// cut at the XML declaration or else at the AuditMessage element, and without either the
		// message stays unparsed.
		if (xmlBeginningFound && messageReceived.indexOf("<?xml") != -1) {
			// The XML is cut from the untrimmed-inside original string, so its internal spaces are
			// kept, unlike the split parts.
			xmlToParse = messageReceived.substring(messageReceived.indexOf("<?xml"));
		} else if ((xmlBeginningFound || auditMessageBeginningFound) && messageReceived.indexOf("<AuditMessage") != -1) {
			xmlToParse = messageReceived.substring(messageReceived.indexOf("<AuditMessage"));
		}

		log.debug("xml to Parse : " + xmlToParse);
		// Severity 5 and facility 1 make priority 13 (1*8+5), the default syslog priority for
		// messages without a PRI part.
		if (!priorityFound) {
			log.warn("No priority found");
			severity = 5;
			facility = 1;
			log.debug("facility :" + facility);
			log.debug("severity :" + severity);
		}

		log.debug("TAG : " + tag);
		// Date parsing
		// Sep 5 11:24:51
		if (monthFound && dayFound && timeFound) {
			try {

				String tmp = month + " " + day + " " + timeS;
				GregorianCalendar cal = new GregorianCalendar();

				// A BSD timestamp has no year, so the current year is prefixed before parsing.
				tmp = "" + cal.get(Calendar.YEAR) + " " + tmp;

				SimpleDateFormat f = new SimpleDateFormat("yyyy MMM dd HH:mm:ss");

				log.debug("tmp:" + tmp);
				Date d = f.parse(tmp);

				headerTime = new Timestamp(d.getTime());

			} catch (ParseException e) {
				log.debug(e.getMessage());
				// A null headerTime selects the toDatabase overload without an explicit time.
				headerTime = null;
			}
		} else {
			headerTime = null;
		}
		log.debug("headerTime:" + headerTime);

		StringBuffer errors = new StringBuffer();
		// parse XML TO AuditMessageClass
		try {
			// escape bare ampersands before parsing; entity and character references are kept
			Element el = SyslogUtil.StringToXMLElement(xmlToParse.replaceAll(
					"&(?!(amp|lt|gt|quot|apos|#[0-9]+|#x[0-9a-fA-F]+);)", "&amp;"));

			auditMessage = new AuditMessage();
			auditMessage.parse(el, errors);

			log.debug("Message parsed : " + auditMessage.toXml());

		} catch (ParserConfigurationException e) {

			// On any parse failure, including an empty xmlToParse, the raw message and error text
			// are stored Base64-encoded in not_parsed. auditMessage is null, so only the entry and
			// syslog rows are written.
			strBuffNotParsed.append("<not_parsed>");
			strBuffNotParsed.append(Base64Coder.encodeString(messageReceived));
			strBuffNotParsed.append("</not_parsed>");
			if (e.getMessage() != null) {
				strBuffNotParsed.append("<error >" + Base64Coder.encodeString(e.getMessage()) + "</error>");
			}
			log.error(e.getMessage());

			auditMessage = null;
		} catch (FactoryConfigurationError e) {

			strBuffNotParsed.append("<not_parsed>");
			strBuffNotParsed.append(Base64Coder.encodeString(messageReceived));
			strBuffNotParsed.append("</not_parsed>");
			if (e.getMessage() != null) {
				strBuffNotParsed.append("<error >" + Base64Coder.encodeString(e.getMessage()) + "</error>");
			}

			log.error(e.getMessage());

			auditMessage = null;
		} catch (ATNAException e) {

			strBuffNotParsed.append("<not_parsed>");
			strBuffNotParsed.append(Base64Coder.encodeString(messageReceived));
			strBuffNotParsed.append("</not_parsed>");
			if (e.getMessage() != null) {
				strBuffNotParsed.append("<error >" + Base64Coder.encodeString(e.getMessage()) + "</error>");
			}

			log.error(e.getMessage());

			auditMessage = null;
		} catch (SQLException e) {

			strBuffNotParsed.append("<not_parsed>");
			strBuffNotParsed.append(Base64Coder.encodeString(messageReceived));
			strBuffNotParsed.append("</not_parsed>");
			if (e.getMessage() != null) {
				strBuffNotParsed.append("<error >" + Base64Coder.encodeString(e.getMessage()) + "</error>");
			}

			log.error(e.getMessage());

			auditMessage = null;
		} catch (Exception e) {

			strBuffNotParsed.append("<not_parsed>");
			strBuffNotParsed.append(Base64Coder.encodeString(messageReceived));
			strBuffNotParsed.append("</not_parsed>");
			if (e.getMessage() != null) {
				strBuffNotParsed.append("<error >" + Base64Coder.encodeString(e.getMessage()) + "</error>");
			}

			log.error(e.getMessage());

			auditMessage = null;
		}

		notParsed = strBuffNotParsed.toString();
		log.debug("Not parsed " + notParsed);

		EntryElement entry = new EntryElement();
		entry.setFacility(facility);
		entry.setSeverity(severity);
		entry.setTimeStamp(time);
		entry.setTag(tag);
		// Accepts dotted decimal of 2 to 4 octets, each 0–255, so "10.1" also matches. A host
		// name, or an empty address, fails and is stored as the FQDN, with the sender's IP as
		// device IP.
		Pattern p = Pattern
				.compile("([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])(\\.([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])){1,3}");
		Matcher m = p.matcher(address);
		boolean found = m.matches();
		if (found) {
			try {
				entry.setDeviceIp(address);
			} catch (SyslogException e) {
				log.debug(e.getMessage());
			}
		} else {
			try {
				entry.setDeviceIp(inetAddress);
			} catch (SyslogException e) {
			}

			entry.setDeviceFqdn(address);
		}
		entry.setNot_parsed(notParsed);
		entry.setMessage(messageReceived);
		SyslogMessage syslogMessage = new SyslogMessage();

		// Databases named syslog_MM-yyyy roll over by month. When the current month differs, the
		// connection is closed and one for the new month is opened.
		if (auditDatabase().getSyslogDatabase().getDatabaseName().matches("syslog_[0-1][0-9]-20[0-9][0-9]")) {
			GregorianCalendar calendar = new GregorianCalendar();
			SimpleDateFormat format = new SimpleDateFormat("MM-yyyy");
			String stringCal = format.format(calendar.getTime());
			String dbName = "syslog_" + stringCal;
			if (!auditDatabase().getSyslogDatabase().getDatabaseName().equals(dbName)) {
				// The old connection is closed only once the new month's database is ready, so a
				// failure keeps it and the next message tries again.
				try {
					System.out.println("dbName : " + dbName);
					System.out.println("BSDServerThread.user : " + login()[0]);
					System.out.println("BSDServerThread.password : ****");
					System.out.println("BSDServerThread.rootUser : " + login()[2]);
					System.out.println("To database : "
							+ auditDatabase().getSyslogDatabase().getDatabaseName() + " -- "
							+ auditDatabase().getSyslogDatabase().getDatabase().toString());
					SyslogDatabase database = new SyslogDatabase(dbName, login()[0], login()[1], login()[2]);
					ATNADatabase newDatabase = new ATNADatabase(database);
					// The new month's database gets its tables as the server's start gives them.
					if (!database.ifDatabaseExist(dbName)) {
						database.createSyslogTables();
					}
					if (!newDatabase.ifATNATableExist()) {
						newDatabase.createATNADatabase();
					}
					// AuditMessage's prepared statements must be rebuilt on the new connection
					// before any insert uses it.
					AuditMessage.PrepareStatement(newDatabase.getConnection());
					auditDatabase().getConnection().close();
					setAuditDatabase(newDatabase);
					System.out.println("New database : " + dbName);

				} catch (SQLException e1) {
					log.error("New database " + dbName + " : " + e1.getMessage());
				} catch (ClassNotFoundException e1) {
					log.error("New database " + dbName + " : " + e1.getMessage());
				}
			}
		}

		// Do not accept multiple insert
		// so we have to synchronize this part
		synchronized (auditDatabase()) {
			// Locking the shared database object serialises inserts from all processing threads on
			// its single connection.
			Statement st = null;
			int entryID = -1;
			try {
				st = auditDatabase().getConnection().createStatement();
				// The entry row, syslog row and audit rows share one transaction. The entry ID
				// returned here links the others.
				st.execute("begin;");
				entryID = entry.toDataBase();

				if (headerTime == null) {

					syslogMessage.toDatabase(-1, -1, entryID, typeInBDD);
				} else {

					syslogMessage.toDatabase(-1, -1, entryID, typeInBDD, headerTime);
				}

				st = auditDatabase().getConnection().createStatement();
				MyInteger returnValue = new MyInteger(0);

				if (auditMessage != null) {
					auditMessage.messageToDatabase(entryID, returnValue);
				} else {
					log.error("Audit Message number " + entryID
							+ " incorrect check the  entry_element.not_parsed field to see the problem");
				}

				st = auditDatabase().getConnection().createStatement();
				st.execute("commit;");
				// messageToDatabase sets returnValue to 1 to have the entry flagged with
				// not_parsed '1'.
				if (returnValue.getValue() == 1) {
					st.execute("update entry_element set not_parsed = '1' where entry_id = " + entryID + ";");
				}

				st.close();
			} catch (SQLException sqlEx) {
				// sql error
				log.error("Audit Message number " + entryID + " SQL err : " + sqlEx.getMessage()
						+ "\n FOR MESSAGE " + messageReceived);
				// The transaction is rolled back and not_parsed is overwritten with the raw
				// message plus the SQL error.
				try {

					st = auditDatabase().getConnection().createStatement();
					log.debug("Rollback");
					st.execute("rollback;");
					PreparedStatement ps = auditDatabase().getConnection()
							.prepareStatement("update entry_element set not_parsed = ? where entry_id = ?");
					// Binding the text as a parameter means quotes in the message need no
					// escaping.
					ps.setString(1, messageReceived + " " + sqlEx.getMessage());
					ps.setInt(2, entryID);
					ps.execute();
					ps.close();
					st.close();
				} catch (SQLException e) {
					log.error(e.getMessage());
					e.printStackTrace();
				}

			} catch (ATNAException e) {
				log.fatal(e.getMessage() + " FOR MESSAGE " + messageReceived);
				try {

					st = auditDatabase().getConnection().createStatement();
					st.execute("rollback;");
					PreparedStatement ps = auditDatabase().getConnection()
							.prepareStatement("update entry_element set not_parsed = ? where entry_id = ?");
					ps.setString(1, messageReceived + " " + e.getMessage());
					ps.setInt(2, entryID);
					ps.execute();
					ps.close();
					st.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}

				log.error("Audit Message number " + entryID + " " + e.getMessage());
			} catch (Exception e) {
				try {

					// Base64 output contains no single quote, so the encoded text can be placed
					// inside the SQL literal without breaking its quoting.
					strBuffNotParsed = new StringBuffer();

					strBuffNotParsed.append("<not_parsed>");
					strBuffNotParsed.append(Base64Coder.encodeString(messageReceived));
					strBuffNotParsed.append("</not_parsed>");
					strBuffNotParsed.append("<error >"
							+ Base64Coder
									.encodeString(e.getClass() + " " + (e.getMessage() == null ? "" : e.getMessage()))
							+ "</error>");

					st = auditDatabase().getConnection().createStatement();
					st.execute("update entry_element set not_parsed = '" + strBuffNotParsed.toString()
							+ "' where entry_id = " + entryID + ";");
					st.close();
				} catch (SQLException e1) {
					e1.printStackTrace();
				}
			}
		}

	}

}
