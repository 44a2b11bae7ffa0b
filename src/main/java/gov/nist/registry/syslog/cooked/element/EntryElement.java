package gov.nist.registry.syslog.cooked.element;

import com.javaunderground.jdbc.DebugLevel;
import com.javaunderground.jdbc.StatementFactory;

import gov.nist.registry.syslog.SyslogException;
import gov.nist.registry.syslog.reliable.SyslogServer;
import gov.nist.registry.syslog.util.StringPadder;
import gov.nist.registry.syslog.util.SyslogUtil;
import gov.nist.registry.syslog.util.TimeStamp;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Represents an Entry in an XML Syslog Message. <br>
 * This class is designed to store all elements of an Entry, whether it came
 * from a Message or from a database.
 * 
 * 
 * <br>
 * Also includes the following features: <br>
 * <ul>
 * <li>toString()</li>
 * <li>toXml()</li>
 * <li>toHtml()</li>
 * <li>toFile()</li>
 * <li>toDataBase()</li>
 * <li>readFromDatabase()</li>
 * <li>parseElement(Element)</li>
 * </ul>
 * 
 */

public class EntryElement implements SyslogElement {

	private Log log = LogFactory.getLog(this.getClass());

	/**
	 * Prepared statements shared by all EntryElement objects.
	 */
	private static PreparedStatement entryStatement, entryCurrentVal,
			deleteEntryElement, existEntryStatement, readEntryStatement;
	/**
	 * This name also builds the sequence name and the constraint names. Each statement keeps the
	 * name it had when it was prepared.
	 */
	public static String DB_ENTRY = "entry_element";

	// variables
	private String xmlLang = null;
	/**
	 * -1 marks facility, severity and pathId as unset. toXml substitutes defaults for the first
	 * two and leaves pathId out.
	 */
	private int facility = -1;
	private int severity = -1;
	private TimeStamp timeStamp = null;
	private String tag = null;

	private String deviceFqdn = null;
	private Inet4Address deviceIp = null;

	private String hostName;

	private int pathId = -1;

	private String message = null;
	
	/**
	 * Starts empty, so toDataBase stores an empty string rather than NULL unless setNot_parsed was
	 * called.
	 */
	private String not_parsed=new String();

	/** creation method based on default values for empty constructors * */
	public EntryElement() {

	}

	/**
	 * Set the severity of the entry. Values outside 0..7 fall back to 6.
	 * 
	 * @param inSeverity
	 */
	public void setSeverity(int inSeverity) {
		// Out-of-range values are clamped rather than ignored, so 9 and -3 both give 6. That keeps
		// severity within what getSeverityName knows.
		if (inSeverity < 0 || inSeverity > 7) {
			this.severity = 6;
		} else {
			this.severity = inSeverity;
		}

	}

	/**
	 * Set severity from a string.
	 * 
	 * @param inSeverity
	 *            (between 0 and 7)
	 * 
	 */
	public void setSeverity(String inSeverity) {
		if (inSeverity != null && !inSeverity.equals("")) {
			// Null or empty text leaves severity unchanged. Non-numeric text throws
			// NumberFormatException from Integer.parseInt.
			this.setSeverity(Integer.parseInt(inSeverity));
		}
	}

	/**
	 * Return the severity of the entry.
	 * 
	 * @return Severity
	 */
	public int getSeverity() {
		return (severity);
	}

	/**
	 * Set the facility (from 0 to 999) of the entry.
	 * 
	 * @param inFacility
	 */
	public void setFacility(int inFacility) {
		// Out-of-range values are ignored and the previous facility is kept, which is -1 if none
		// was set. The severity setter clamps instead.
		if (inFacility > -1 && inFacility < 1000) {
			this.facility = inFacility;
		}
	}

	/**
	 * Set the facility (from 0 to 999) of the entry.
	 * 
	 * @param inFacility
	 */
	public void setFacility(String inFacility) {
		if (inFacility != null && !inFacility.equals(""))
			this.setFacility(Integer.parseInt(inFacility));
	}

	/**
	 * Return the facility of the entry.
	 * 
	 * @return Facility
	 */
	public int getFacility() {
		return (facility);
	}

	/**
	 * Get the explanation associated to the syslog message severity
	 * 
	 * @return Severity explanation
	 * 
	 */
	public String getSeverityName() {
		// The result is empty for -1, meaning severity was never set.
		return severity == 0 ? "Emergency: system is unusable"
				: severity == 1 ? "Alert: action must be taken immediately"
						: severity == 2 ? "Critical: critical conditions"
								: severity == 3 ? "Error: error conditions"
										: severity == 4 ? "Warning: warning conditions"
												: severity == 5 ? "Notice: normal but significant condition"
														: severity == 6 ? "Informational: informational messages"
																: severity == 7 ? "Debug: debug-level messages"
																		: "";
	}

	/**
	 * Provide the priority (facility * 8 + severity) of the entry.
	 * 
	 * @return Priority
	 */
	public int getPriority() {
		// For example, facility 4 and severity 2 give 4 * 8 + 2 = 34. With both unset this gives
		// -1 * 8 + -1 = -9.
		int priority = facility * 8 + severity;
		return (priority);
	}

	/**
	 * Return entry device FQDN.
	 * 
	 * @return the DeviceFqdn
	 */
	public String getDeviceFqdn() {
		return (deviceFqdn);
	}

	/**
	 * Set entry device FQDN.
	 * 
	 * @param deviceFqdn
	 *            the DeviceFqdn to set
	 */
	public void setDeviceFqdn(String deviceFqdn) {
		this.deviceFqdn = deviceFqdn;
	}

	/**
	 * set FQDN from IP address
	 * 
	 * @param deviceIp
	 */
	public void setDeviceFqdn(Inet4Address deviceIp) {
		// getCanonicalHostName may do a reverse DNS lookup. It returns the textual IP address when
		// the name cannot be found.
		this.deviceFqdn = deviceIp.getCanonicalHostName();
	}

	/**
	 * Get the Device IP of the device.
	 * 
	 * @return the deviceIp
	 */
	public Inet4Address getDeviceIp() {
		return (deviceIp);
	}

	/**
	 * Set the device IP of the entry.
	 * 
	 * @param deviceIp
	 *            the deviceIp to set
	 */
	public void setDeviceIp(Inet4Address deviceIp) {
		this.deviceIp = deviceIp;
	}

	/**
	 * Set device IP from a String format (xxx.xxx.xxx.xxx)
	 * 
	 * @param deviceIp
	 * @throws SyslogException
	 */
	public void setDeviceIp(String deviceIp) throws SyslogException {
		try {
			// A host name is resolved as well as a dotted address, so this can block on DNS. On
			// failure the field is cleared before the exception is thrown.
			this.deviceIp = (Inet4Address) Inet4Address.getByName(deviceIp);
		} catch (UnknownHostException e) {
			System.out.println("Unknown Ip");
			this.deviceIp = null;
			throw new SyslogException(553,
					"EntryElement.setIP : unknown host " + deviceIp, this
							.getClass());
		}
	}

	/**
	 * return the MESSAGE of the Entry.
	 * 
	 * @return the MESSAGE
	 */
	public String getMessage() {
		return (message);
	}

	/**
	 * set the MESSAGE of the Entry.
	 * 
	 * @param message
	 *            the MESSAGE to set
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * get the Path_id of the Entry.
	 * 
	 * @return the path_id
	 */
	public int getPathId() {
		return (pathId);
	}

	/**
	 * set the path_id of the Entry.
	 * 
	 * @param pathId
	 *            a String
	 */
	public void setPathId(String pathId) {
		// Null or empty text keeps the current pathId. Non-numeric text throws
		// NumberFormatException.
		if (pathId != null && !pathId.equals("")) {
			this.pathId = Integer.parseInt(pathId);
		}
	}

	/**
	 * set the path_id of the Entry.
	 * 
	 * @param pathId
	 *            the path_id to set
	 */
	public void setPathId(int pathId) {
		this.pathId = pathId;
	}

	/**
	 * Get entry TAG
	 * 
	 * @return the TAG
	 */
	public String getTag() {
		return (tag);
	}

	/**
	 * set entry TAG
	 * 
	 * @param tag
	 *            the TAG to set
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Get entry time stamp
	 * 
	 * @return the timeStamp
	 */
	public TimeStamp getTimeStamp() {

		return (timeStamp);
	}

	/**
	 * Set entry time stamp
	 * 
	 * @param timeStamp
	 *            the timeStamp to set
	 */
	public void setTimeStamp(TimeStamp timeStamp) {

		this.timeStamp = timeStamp;
	}

	/**
	 * Set the entry time, from the timestamp in XML format
	 * 
	 * @param timeStamp
	 *            timestamp in a string format (xml timestamp)
	 * @throws SyslogException
	 */
	public void setTimeStamp(String timeStamp) throws SyslogException {
		// The old timestamp is replaced before parsing, so it is lost even when parsing throws.
		this.timeStamp = new TimeStamp();
		try {
			this.timeStamp.stringToDate(timeStamp);
		} catch (ParseException e) {
			throw new SyslogException(553,
					"EntryElement.setTimeStamp : error parsing date", this
							.getClass());
		}
	}

	/**
	 * @return the xmlLang
	 */
	public String getXmlLang() {
		return (xmlLang);
	}

	/**
	 * @param xmlLang
	 *            the xmlLang to set
	 */
	public void setXmlLang(String xmlLang) {
		if (xmlLang != null && !xmlLang.equals(""))
			this.xmlLang = xmlLang;
	}

	/**
	 * Parse an Entry element from a valid XML.
	 * 
	 * <br>
	 * This function allow the object to acquire elements from a Syslog message
	 * 
	 * @param xmlElt
	 * @throws SyslogException
	 */
	public void parseElement(Element xmlElt) throws SyslogException {
		// An element that fails validation leaves this object unchanged without any error.
		if (SyslogMessage.IsValidEntryElement(xmlElt)) {

			// Attributes are applied in this order, and setDeviceIp can throw. If it does,
			// facility, pathId, severity, tag, timestamp, language and host name keep their old
			// values. An absent DOM attribute comes back as an empty string, so an absent device
			// FQDN or IP is left unset: the profile then gives the iam's.
			if (xmlElt.hasAttribute("deviceFQDN"))
				this.setDeviceFqdn(xmlElt.getAttribute("deviceFQDN"));
			if (xmlElt.hasAttribute("deviceIP"))
				this.setDeviceIp(xmlElt.getAttribute("deviceIP"));
			this.setFacility(xmlElt.getAttribute("facility"));
			this.setPathId(xmlElt.getAttribute("pathID"));
			this.setSeverity(xmlElt.getAttribute("severity"));
			this.setTag(xmlElt.getAttribute("tag"));
			this.setTimeStamp(xmlElt.getAttribute("timestamp"));
			this.setXmlLang(xmlElt.getAttribute("xml:lang"));
			this.setHostName(xmlElt.getAttribute("hostname"));

			// Every child node is serialized and joined, so nested markup is kept inside the
			// message as XML text. toXml writes it back unescaped.
			StringBuffer b = new StringBuffer();
			NodeList list = xmlElt.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				// if there is a node
				if (list.item(i) != null) {
					b.append(SyslogUtil.XMLNodeToString(list.item(i)));
				}
			}
			this.setMessage(b.toString());
		}
	}

	@Override
	public String toString() {
		StringBuffer st = new StringBuffer();
		st.append("EntryElement:\n");

		st.append("xmlLang :" + xmlLang + "\n");
		st.append("facility :" + facility + "\n");
		st.append("severity :" + severity + "\n");
		st.append("timeStamp :" + timeStamp + "\n");
		st.append("tag :" + tag + "\n");
		st.append("deviceFqdn :" + deviceFqdn + "\n");
		st.append("deviceIp :" + (deviceIp != null ? deviceIp.getHostAddress() : null) + "\n");
		st.append("pathId :" + pathId + "\n");
		st.append("message :" + message + "\n");
		return st.toString();
	}

	/**
	 * Convert an Entry to a Xml String.
	 * 
	 * @return Xml representation of the Entry.
	 * 
	 */
	public String toXml() {
		StringBuffer s = new StringBuffer();

		s.append("<entry ");
		if (xmlLang != null && !xmlLang.equals("")) {
			s.append("xml:lang='" + SyslogUtil.EscapeXML(xmlLang) + "' ");
		}
		// Written whenever it is not null, including the empty string that parseElement gets for a
		// missing attribute.
		if (hostName != null) {
			s.append("hostname='" + SyslogUtil.EscapeXML(hostName) + "' ");
		}
		// An unset facility is written as 8 and an unset severity as 6. The fields themselves stay
		// -1.
		if (facility != -1) {
			s.append("facility='" + facility + "' ");
		} else {
			s.append("facility='8' ");
		}

		if (severity != -1) {
			s.append("severity='" + severity + "' ");
		} else {
			s.append("severity='6' ");
		}

		if (timeStamp != null) {
			s.append("timestamp='" + timeStamp.toString() + "' ");
		} else {
			// With no timestamp set, a freshly constructed TimeStamp is written in its place.
			s.append("timestamp='" + new TimeStamp().toString() + "' ");
		}

		if (tag != null && !tag.equals("")) {
			s.append("tag='" + SyslogUtil.EscapeXML(tag) + "' ");
		}
		if (deviceFqdn != null) {
			s.append("deviceFQDN='" + SyslogUtil.EscapeXML(deviceFqdn) + "' ");
		}
		if (deviceIp != null) {
			s.append("deviceIP='" + deviceIp.getHostAddress() + "' ");
		}
		if (pathId != -1) {
			s.append("pathID='" + pathId + "' ");
		}

		s.append(">");
		s.append(this.message);
		s.append("</entry>");

		return (s.toString());
	}

	/**
	 * Generate a html notation of an Entry.
	 * 
	 * 
	 * @return String an html notation of the Entry
	 */
	public String toHtml() {

		StringBuffer str = new StringBuffer();
		str.append("<div class='divEntry'>");

		// The title and the tag block both appear only when the tag is non-blank after trimming.
		// Otherwise only the empty wrapper div is produced.
		if (tag != null && !tag.trim().equals("")) {
			str.append("<div class='entry title'>entry received</div><br/>");
		}

		if (tag != null && !tag.trim().equals("")) {

			str.append("<div class='entry_param tag'>");
			str.append("Message not parsed :<br/>");
			// escape markup so the tag is shown as text
			str.append(tag.replace("&", "&amp;").replace("<", "&lt;")
					.replace(">", "&gt;"));
			str.append("</div>");

		}

		str.append("</div><br/>");

		return str.toString();

	}

	/**
	 * Format the entry as a line for a file. <br>
	 * This operation can't be reverse.
	 * 
	 * @return the timestamp padded to 16 characters, followed by the message.
	 * 
	 */
	public String toFile() {
		// Uses the same 16-column width as HeaderToFile so lines match the header.
		return (StringPadder.rightPad(this.timeStamp.toString(), " ", 16)
				+ message);
	}

	/**
	 * Save an Entry to the database, using the prepared statements.
	 * 
	 * @return int elementId, the entryId from the element added to the database
	 * 
	 * @throws SQLException
	 *             There is an error executing SqlStatement.
	 */
	public int toDataBase() throws SQLException {

		// Parameter order must follow the column list built in PrepareStatement: facility,
		// severity, timestamp_Entry, tag, device_FQDN, device_IP, Message, not_parsed, Path_ID.
		entryStatement.setInt(1, facility);
		entryStatement.setInt(2, severity);
		entryStatement.setString(3, timeStamp.toString());

		// null values are stored as empty strings
		if (this.tag != null) {
			entryStatement.setString(4, this.tag);
		} else {
			entryStatement.setString(4, "");
		}
		if (this.deviceFqdn != null) {
			entryStatement.setString(5, this.deviceFqdn);
		} else {
			entryStatement.setString(5, "");
		}
		entryStatement.setString(6, this.deviceIp.getHostAddress());
		entryStatement.setString(7, this.message);
		
		entryStatement.setString(8, not_parsed);

		entryStatement.setInt(9, this.pathId);

		entryStatement.execute();
		log.debug("EntryElement : statement used -->"
				+ entryStatement.toString());
		/* Returning last element id created : entryId */
		ResultSet result = entryCurrentVal.executeQuery();
		log.debug("EntryElement : statement used -->"
				+ entryCurrentVal.toString());
		result.next();
		return (result.getInt(1));

	}

	/**
	 * read the message and not_parsed text of an Entry element from a
	 * database into this object.
	 * 
	 * @param elementNumber
	 *            database identification
	 * @throws SQLException
	 */
	public void readFromDatabase(int elementNumber) throws SQLException {

		// check if the element is created
		if (readEntryStatement != null) {
			// set message
			System.out.println(readEntryStatement.toString());
			readEntryStatement.setInt(1, elementNumber);
			ResultSet result = readEntryStatement.executeQuery();
			result.next();

			this.setMessage(result.getString(1));
			this.setNot_parsed(result.getString(2));
		}

	}

	/**
	 * Delete an Element from the database.
	 * 
	 * @param elementId
	 *            identification.
	 * @throws SQLException
	 */
	public void deleteElement(int elementId) throws SQLException {

		// check if the element exists
		if (ifElementExist(elementId)) {
			// The delete runs only after ifElementExist confirms the row, so an unknown id does
			// nothing.
			deleteEntryElement.setInt(1, elementId);
			System.out.println(deleteEntryElement.toString());
			deleteEntryElement.execute();
		}

	}

	/**
	 * Check if an Element exist.
	 * 
	 * @param elementId
	 *            Element identification in database.
	 * @return true if element exist in the database, else false.
	 * @throws SQLException
	 */
	public boolean ifElementExist(int elementId) throws SQLException {
		boolean stateResult = false;

		existEntryStatement.setInt(1, elementId);
		ResultSet result = existEntryStatement.executeQuery();
		result.next();
		// count(*) is 1 only for an existing entry_id, because entry_ID is the primary key. An id
		// of -1 is always reported as absent.
		if (result.getInt(1) == 1 && elementId != -1) {
			stateResult = true;
		} else {
			stateResult = false;
		}

		return stateResult;
	}

	/**
	 * return the header of a entry when we write it on file.
	 * 
	 * 
	 * 
	 */

	public static String HeaderToFile() {
		return (StringPadder.rightPad("TimeStamp", " ", 16) + "Message");
	}

	/**
	 * @return the hostName
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * @param hostName
	 *            the hostName to set
	 */
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	/**
	 * Create prepare statement for the database.
	 * 
	 * @param database
	 *            where statement would be prepared.
	 * @throws SQLException
	 */
	public static void PrepareStatement(Connection database)
			throws SQLException {

		DebugLevel debug = DebugLevel.OFF;
		// prepare the statement
		String sqlStatement = "insert into " + DB_ENTRY
				+ "(facility,severity,timestamp_Entry," + "tag,device_FQDN"
				+ ",device_IP,Message," + "not_parsed,Path_ID)"
				+ " values (?,?,?,?,?,?,?,?,?);";

		entryStatement = StatementFactory.getStatement(database, sqlStatement,
				debug);
		/* Current value of the Entry Id sequence */
		sqlStatement = "select currval('seq_" + DB_ENTRY + "_Entry_ID') ;";
		entryCurrentVal = StatementFactory.getStatement(database, sqlStatement,
				debug);
	}

	/**
	 * Create read prepare statement. Read the number entry element id.
	 * 
	 * @param database
	 * @throws SQLException
	 * 		
	 */
	public static void PrepareReadStatement(Connection database)
			throws SQLException {
		DebugLevel debug = DebugLevel.OFF;
		// prepare the statement
		String sqlReadStatement = "select message , not_parsed from "
				+ DB_ENTRY + " where entry_id=?";
		readEntryStatement = StatementFactory.getStatement(database,
				sqlReadStatement, debug);

	}

	public static void PrepareExistStatement(Connection database)
			throws SQLException {
		DebugLevel debug = DebugLevel.OFF;
		// prepare the statement
		String sqlReadStatement = "select count(*) from " + DB_ENTRY
				+ " where entry_id=?";
		existEntryStatement = StatementFactory.getStatement(database,
				sqlReadStatement, debug);

	}

	public static void PrepareDeleteStatement(Connection database)
			throws SQLException {
		DebugLevel debug = DebugLevel.OFF;
		// prepare the statement
		String sqlReadStatement = "DELETE FROM " + DB_ENTRY
				+ " WHERE entry_ID= ? ;";
		deleteEntryElement = StatementFactory.getStatement(database,
				sqlReadStatement, debug);

	}

	/**
	 * Runs each step in its own try so that a failing step, such as an existing sequence, is
	 * logged and the next step still runs. The sequence must come first because the entry_ID
	 * default calls NEXTVAL on it. The path_ID foreign key needs the PathElement table to exist
	 * already, and ON DELETE CASCADE removes the entries of a deleted path.
	 */
	public static void CreateTable(Statement st) {
		try {
			st.execute("CREATE SEQUENCE " + "seq_" + DB_ENTRY + "_Entry_ID "
					+ "INCREMENT 1 " + "START 1; ");
		} catch (SQLException e) {
			SyslogServer.databaseLog.error(e.getMessage());
		}
		// Create the table Entry_Element.
		try {
			// CREATE THE TABLE
			st
					.execute("CREATE TABLE "
							+ DB_ENTRY
							+ "("
							+ "entry_ID       BIGINT DEFAULT NEXTVAL('seq_"
							+ DB_ENTRY
							+ "_Entry_ID') NOT NULL,"
							+ "facility       SMALLINT NOT NULL,"
							+ "severity       SMALLINT NOT NULL,"
							+ "timestamp_entry VARCHAR(20) NOT NULL,"
							+ "tag            VARCHAR(50)     NULL,"
							+ "device_FQDN     VARCHAR(50)     NULL,"
							+ "device_IP       VARCHAR(15) NOT NULL,"
							+ "Message         TEXT            NULL,"
							+ "not_parsed      TEXT            NULL,"
							+ "path_ID         BIGINT NULL,"
							+
							// creating constraint
							"CONSTRAINT pk_"
							+ DB_ENTRY
							+ " PRIMARY KEY (entry_ID),"
							+ "CONSTRAINT fk_"
							+ DB_ENTRY
							+ " FOREIGN KEY (path_ID) "
							+ "REFERENCES "
							+ PathElement.DB_PATH
							+ " (path_ID) "
							+ "MATCH FULL "
							+ "ON DELETE CASCADE "
							+ "ON UPDATE CASCADE);");

			// GRANT ALL TO PUBLIC
			st.execute("GRANT ALL ON " + DB_ENTRY + " TO GROUP public;");

		} catch (SQLException e1) {
			SyslogServer.databaseLog.error(e1.getMessage());

		}

	}

	/**
	 * @return the entryCurrentVal
	 */
	public static PreparedStatement getEntryCurrentVal() {
		return entryCurrentVal;
	}

	/**
	 * @return the entryStatement
	 */
	public static PreparedStatement getEntryStatement() {
		return entryStatement;
	}

	/**
	 * @return the not_parsed
	 */
	public String getNot_parsed() {
		return not_parsed;
	}

	/**
	 * @param not_parsed
	 *            the not_parsed to set
	 */
	public void setNot_parsed(String not_parsed) {
		this.not_parsed = not_parsed;
	}

	/**
	 * @return a PreparedStatement for reading the entry element
	 */
	public static PreparedStatement GetReadEntryStatement() {

		return readEntryStatement;
	}

	/**
	 * Vacuum the data Element Entry.
	 * 
	 * @param st
	 */
	public static void Vacuum(Statement st) {

		try {
			// PostgreSQL refuses VACUUM inside a transaction block, so the connection behind st
			// has to be in autocommit mode. Errors are printed, not rethrown.
			st.execute("VACUUM FULL " + DB_ENTRY + " ; ");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

}
