/*
 * Stores, reads, looks up and deletes syslog messages in a PostgreSQL table whose rows link an
 * iam, a path and an entry element by id, and sorts incoming DOM elements into those three kinds.
 * Static prepared statements shared by every instance are built by the Prepare methods, which also
 * prepare the three element classes on the same connection, and must run before any insert, read,
 * exist check or delete. A write inserts the element ids and takes the new row id from the
 * sequence. A read loads the row and then each element it names, and a delete removes the message
 * row before its elements.
 */
package gov.nist.registry.syslog.cooked.element;

import com.javaunderground.jdbc.DebugLevel;
import com.javaunderground.jdbc.StatementFactory;

import gov.nist.registry.syslog.SyslogException;
import gov.nist.registry.syslog.reliable.SyslogServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SyslogMessage {

	/**
	 * Table name from which the sequence, constraint and statement names are all built, so the
	 * sequence is "seq_syslog_message_Syslog_Message_ID".
	 */
	public static String DB_SYS = "syslog_message";

	/**
	 * Insert statement, null until PrepareStatement runs; values bound by one call stay bound
	 * until the next call sets them.
	 */
	private static PreparedStatement syslogMessage;
	private static PreparedStatement currValueStatement;
	private static PreparedStatement readMessage;
	private static PreparedStatement getMessageNumber;
	private static PreparedStatement messageExistStatement;
	private static PreparedStatement deleteSyslogMessage;



	/**
	 * Codes returned by TypeOfMessage and mapped back to text by TypeOfMessageName.
	 */
	public static final int UNK_ELEMENT = -1;
	public static final int IAM_ELEMENT = 0;
	public static final int ENTRY_ELEMENT = 1;
	public static final int PATH_ELEMENT = 2;

	/**
	 * Start as empty elements, so toHtml, toXml and the deletes have objects to call before any
	 * read.
	 */
	private IamElement iamElementReceived = new IamElement();
	private EntryElement entryElementReceived = new EntryElement();
	private PathElement pathElementReceived = new PathElement();
	private int syslogMessageId;
	private Timestamp timeReceived;

	/**
	 * Row ids in the element tables that this message points to, filled by a read.
	 */
	private int iamId, pathId, entryId;
	private String type;

	// commons-logging Log object
	private static Log log = LogFactory.getLog(SyslogMessage.class);

	public EntryElement getEntryElementReceived() {
		return entryElementReceived;
	}
	public void setEntryElementReceived(EntryElement entryElement) {
		this.entryElementReceived = entryElement;
	}
	public IamElement getIamElementReceived() {
		return iamElementReceived;
	}
	public void setIamElementReceived(IamElement iamElement) {
		this.iamElementReceived = iamElement;
	}
	public PathElement getPathElementReceived() {
		return pathElementReceived;
	}
	public void setPathElementReceived(PathElement pathElement) {
		this.pathElementReceived = pathElement;
	}

	/**
	 * Returns false for any other node name, but throws code 555 when the name is "iam" and type
	 * or ip is absent, since DOM getAttribute gives "" for a missing attribute.
	 */
	public static boolean IsValidIamElement(org.w3c.dom.Element el) throws SyslogException {

		if(el.getNodeName().equals("iam")){
			if(el.getAttribute("type").equals("")){
				throw new SyslogException(555, "IamElement : Type attribute missing", SyslogMessage.class);
			}
			if(el.getAttribute("ip").equals("")){
				throw new SyslogException(555, "IamElement : ip attribute missing", SyslogMessage.class);
			}
			return true;
		} else
			return false;
	}

	public static boolean IsValidEntryElement(org.w3c.dom.Element el) throws SyslogException {

		if(el.getNodeName().equals("entry")){
			if(el.getAttribute("facility").equals("")){
				throw new SyslogException(555, "EntryElement : facility attribute missing", SyslogMessage.class);
			}
			if(el.getAttribute("severity").equals("")){
				throw new SyslogException(555, "EntryElement : severity attribute missing", SyslogMessage.class);
			}
			return true;
		}else
			return false;
	}

	public static boolean IsValidPathElement(org.w3c.dom.Element el) throws SyslogException {

		if(el.getNodeName().equals("path")){
			if(el.getAttribute("pathID").equals("")){
				throw new SyslogException(555, "PathElement : pathID attribute missing", SyslogMessage.class);
			}
			if(el.getAttribute("fromIP").equals("")){
				throw new SyslogException(555, "PathElement : fromIP attribute missing", SyslogMessage.class);
			}
			if(el.getAttribute("toIP").equals("")){
				throw new SyslogException(555, "PathElement : toIP attribute missing", SyslogMessage.class);
			}
			if(el.getAttribute("linkprops").equals("")){
				throw new SyslogException(555, "PathElement : linkprops attribute missing", SyslogMessage.class);
			}
			return true;
		}else
			return false;
	}

	/**
	 * Each check first compares the node name, so at most one kind matches; a <entry facility="3">
	 * with no severity fails the iam check and then throws from the entry check instead of
	 * returning UNK_ELEMENT.
	 */
	public static int TypeOfMessage(org.w3c.dom.Element el) throws SyslogException {

		if(IsValidIamElement(el))
			return IAM_ELEMENT;
		else if(IsValidEntryElement(el))
			return ENTRY_ELEMENT;
		else if(IsValidPathElement(el))
			return PATH_ELEMENT;
		else
			return UNK_ELEMENT;
	}
	/**
	 * Any value other than 0, 1 or 2, not just -1, yields "UNK_ELEMENT".
	 */
	public static String TypeOfMessageName(int type) {

		if (type==IAM_ELEMENT)
			return "IAM_ELEMENT";
		if (ENTRY_ELEMENT==type)
			return "ENTRY_ELEMENT";
		if (PATH_ELEMENT==type)
			return "PATH_ELEMENT";
		return "UNK_ELEMENT";

	}
	/**
	 * Prepares the insert and the currval query that toDatabase uses, then the element classes'
	 * own insert statements on the same connection.
	 */
	public static void PrepareStatement(Connection database)
	throws SQLException {

		DebugLevel debug = DebugLevel.OFF;

		String sqlStatement = "insert into " + DB_SYS + " (iam_id,path_id , entry_id,type, time_received)" +
		" values ( ?,?,?,?,?);";

		syslogMessage = StatementFactory.getStatement(database,sqlStatement, debug);

		sqlStatement = "select currval('seq_"+DB_SYS+"_Syslog_Message_ID') ;";
		currValueStatement = StatementFactory.getStatement(database,sqlStatement, debug);

		IamElement.PrepareStatement(database);
		EntryElement.PrepareStatement(database);
		PathElement.PrepareStatement(database);

	}
	/**
	 * Also prepares the read and exist statements, because both delete methods first check
	 * existence and read the message.
	 */
	public static void PrepareDeleteStatement(Connection database) throws SQLException {
		DebugLevel debug = DebugLevel.OFF;
		String sqlStatement = "DELETE FROM " + DB_SYS + " WHERE " +
		"Syslog_Message_ID= ?;" ;

		deleteSyslogMessage = StatementFactory.getStatement(database,sqlStatement, debug);
		IamElement.PrepareDeleteStatement(database);
		PathElement.PrepareDeleteStatement(database);
		EntryElement.PrepareDeleteStatement(database);
		PrepareReadStatement(database);
		PrepareExistStatement(database);

	}
	public static void PrepareExistStatement(Connection database) throws SQLException {
		DebugLevel debug = DebugLevel.OFF;
		String sqlStatement =
			"SELECT COUNT(*) FROM "
			+ DB_SYS
			+" WHERE Syslog_Message_ID=? ; ";

		messageExistStatement = StatementFactory.getStatement(database,sqlStatement, debug);
		IamElement.PrepareExistStatment(database);
		EntryElement.PrepareExistStatement(database);
		PathElement.PrepareExistStatement(database);

	}
	/**
	 * SELECT * returns columns in table order: id, iam_id, path_ID, entry_ID, type, time_received,
	 * which the reads fetch as indexes 1 to 6.
	 */
	public static void PrepareReadStatement(Connection database) throws SQLException{
		DebugLevel debug = DebugLevel.OFF;

		String sqlStatement = "SELECT * FROM " + DB_SYS + " WHERE " +
		"Syslog_Message_ID= ?;" ;

		readMessage = StatementFactory.getStatement(database,sqlStatement, debug);

		// Joins each message to its entry row so a message can be found by receive time and device
		// address.
		sqlStatement = " select syslog_message_id from " + DB_SYS +" , "+ EntryElement.DB_ENTRY + " where " + DB_SYS + ".entry_id=entry_element.entry_id" +
		" and time_received =? and device_ip=? ;";

		getMessageNumber = StatementFactory.getStatement(database,sqlStatement, debug);

		IamElement.PrepareReadStatement(database);
		EntryElement.PrepareReadStatement(database);
		PathElement.PrepareReadStatement(database);

	}

	/**
	 * Each statement runs in its own try, so a failing CREATE SEQUENCE, for instance when it
	 * already exists, does not stop the table from being created; errors are logged, never thrown.
	 */
	public static void CreateTable(Statement st) {

		try {
			st.execute(
					"CREATE SEQUENCE seq_"+DB_SYS+"_Syslog_Message_ID " +
					"INCREMENT 1 " +
			"START 1;");

		} catch (SQLException e) {
			SyslogServer.databaseLog.error(e.getMessage());
		}

		try {
			// Deleting an iam row also deletes its messages, and deleting a path row sets their
			// path_ID to null.
			st.execute(
					"CREATE TABLE "+DB_SYS+"("+
					"Syslog_Message_ID BIGINT DEFAULT NEXTVAL('seq_"+DB_SYS+"_Syslog_Message_ID') NOT NULL,"+
					"iam_id          BIGINT NULL," +
					"path_ID         BIGINT NULL," +
					"entry_ID        BIGINT NOT NULL," +
					"type            VARCHAR(20) NOT NULL," +
					"time_received   TIMESTAMP NOT NULL,"+
					"CONSTRAINT pk_"+DB_SYS +" PRIMARY KEY (Syslog_Message_ID)," +
					"CONSTRAINT fk_"+DB_SYS +" FOREIGN KEY (iam_id)"+
					"REFERENCES "+IamElement.DB_IAM+" (iam_id)" +
					"MATCH FULL "+
					"ON DELETE CASCADE "+
					"ON UPDATE CASCADE,"+
					"CONSTRAINT fk_SyslogMessage2 FOREIGN KEY (path_ID)"+
					"REFERENCES "+PathElement.DB_PATH+"(path_ID)"+
					"MATCH FULL "+
					"ON DELETE SET NULL "+
					"ON UPDATE CASCADE,"+
					"CONSTRAINT fk_SyslogMessage3 FOREIGN KEY (entry_ID)"+
					"REFERENCES "+EntryElement.DB_ENTRY+"(entry_ID)"+
					"MATCH FULL "+
					" ON DELETE NO ACTION "+
					" ON UPDATE CASCADE);");

			// Runs only if CREATE TABLE succeeded, as it shares that try block.
			st.execute("GRANT ALL ON " + DB_SYS + " TO GROUP public;");

		} catch (SQLException e) {
			SyslogServer.databaseLog.error(e.getMessage());
		}

	}

	/**
	 * Stamps the message with the current time.
	 */
	public int toDatabase(int iamId,int pathId,int entryId,String type)
	throws SQLException {
		return toDatabase( iamId, pathId, entryId, type,new Timestamp(new Date().getTime()));
	}
	/**
	 * Returns the new Syslog_Message_ID; the sequence fills that column by default, and currval
	 * gives the value this session last drew from it.
	 */
	public int toDatabase(int iamId,int pathId,int entryId,String type,Timestamp t)
	throws SQLException {

		syslogMessage.setInt(1, iamId);
		syslogMessage.setInt(2, pathId);
		syslogMessage.setInt(3, entryId);
		syslogMessage.setString(4, type);
		// Rebuilding from getTime keeps only whole milliseconds, so nanos 678901234 become
		// 678000000, matching the precision GetMessage binds.
		Timestamp time=new Timestamp(t.getTime());
		syslogMessage.setTimestamp(5,time);
		syslogMessage.execute();
		log.debug("SyslogMessage,syslogStatement : "+syslogMessage);
		// Must follow the insert on the same connection, or currval has no value for this session
		// yet.
		ResultSet res = currValueStatement.executeQuery();
		res.next();


		return res.getInt(1);

	}
	/**
	 * Returns the entry's unparsed text.
	 */
	public String toHtml() {
		return entryElementReceived.getNot_parsed();
	}

	public String toXml() {
		return entryElementReceived.toXml();
	}

	/**
	 * Fills this instance in place; on SQLException the trace is printed and the fields keep
	 * whatever they held, possibly partly updated, which is why deleteMessage compares the id
	 * afterwards.
	 */
	public void readMessageFromDatabase(int messageNumber)  {
		EntryElement entry = new EntryElement();
		IamElement iam = new IamElement();
		PathElement path = new PathElement();


		try {
			readMessage.setInt(1, messageNumber);
			ResultSet result = readMessage.executeQuery();
			result.next();
			this.setSyslogMessageId(result.getInt(1));
			this.setIamId(result.getInt(2));
			this.setPathId(result.getInt(3));
			this.setEntryId(result.getInt(4));
			this.setType(result.getString(5));
			this.setTimeReceived(result.getTimestamp(6));

			// An element is read only when its id is not -1; otherwise the element already held is
			// kept.
			if (entryId != -1) {
				entry.readFromDatabase(entryId);
				this.setEntryElementReceived(entry);
			}
			if (iamId != -1) {
				iam.readFromDatabase(iamId);
				this.setIamElementReceived(iam);
			}
			if (pathId != -1) {
				path.readFromDatabase(pathId);
				this.setPathElementReceived(path);
			}

		} catch (SQLException e) {
			e.printStackTrace();
		}

	}


	/**
	 * Same steps as readMessageFromDatabase but on a new instance, returning null instead of a
	 * partial message when any SQL step fails.
	 */
	public static SyslogMessage ReadMessageFromDatabase(int messageNumber)  {
		SyslogMessage syslogMessage = new SyslogMessage();

		EntryElement entry = new EntryElement();
		IamElement iam = new IamElement();
		PathElement path = new PathElement();


		try {
			readMessage.setInt(1, messageNumber);
			ResultSet result = readMessage.executeQuery();
			result.next();
			syslogMessage.setSyslogMessageId(result.getInt(1));
			syslogMessage.setIamId(result.getInt(2));
			syslogMessage.setPathId(result.getInt(3));
			syslogMessage.setEntryId(result.getInt(4));
			syslogMessage.setType(result.getString(5));
			syslogMessage.setTimeReceived(result.getTimestamp(6));

			if (syslogMessage.getEntryId() != -1) {
				entry.readFromDatabase(syslogMessage.getEntryId());
				syslogMessage.setEntryElementReceived(entry);
			}
			if (syslogMessage.getIamId() != -1) {
				iam.readFromDatabase(syslogMessage.getIamId());
				syslogMessage.setIamElementReceived(iam);
			}
			if (syslogMessage.getPathId() != -1) {
				path.readFromDatabase(syslogMessage.getPathId());
				syslogMessage.setPathElementReceived(path);
			}

			return syslogMessage;

		} catch (SQLException e) {
			e.printStackTrace();
			return  null;
		}

	}

	/**
	 * Syslog_Message_ID is the primary key, so the count is 0 or 1.
	 */
	public boolean messageExist(int messageId) throws SQLException{
		messageExistStatement.setInt(1, messageId);
		ResultSet resultSet = messageExistStatement.executeQuery();
		resultSet.next();
		if (resultSet.getInt(1) == 1)
			return true;
		return false;

	}

	/**
	 * Static twin of messageExist using the same shared statement.
	 */
	public static boolean MessageExist(int messageId) throws SQLException{
		messageExistStatement.setInt(1, messageId);
		ResultSet resultSet = messageExistStatement.executeQuery();
		resultSet.next();
		if (resultSet.getInt(1) == 1)
			return true;
		return false;

	}
	/**
	 * The message is read first so its element ids are known after the row is gone. The message
	 * row is deleted before the elements because the entry foreign key blocks deleting a
	 * referenced entry. A message that cannot be read is not deleted.
	 */
	public void deleteMessage(int messageNumber) throws SQLException{


		if (messageExist(messageNumber)){
			readMessageFromDatabase(messageNumber);
			if (syslogMessageId != messageNumber)
				throw new SQLException("SyslogMessage.deleteMessage : message " + messageNumber + " could not be read");
			deleteSyslogMessage.setInt(1, messageNumber);
			System.out.println(deleteSyslogMessage.toString());
			deleteSyslogMessage.execute();
			// Each element is deleted by the id read above, after the message row that references
			// it.
			iamElementReceived.deleteElement(iamId);
			entryElementReceived.deleteElement(entryId);
			pathElementReceived.deleteElement(pathId);

		}
	}

	/**
	 * Same order as deleteMessage, working on a freshly read instance. A message that cannot be
	 * read is not deleted.
	 */
	public static void DeleteMessage(int messageNumber) throws SQLException{


		if (MessageExist(messageNumber)){
			SyslogMessage syslogMessage = ReadMessageFromDatabase(messageNumber);
			if (syslogMessage == null)
				throw new SQLException("SyslogMessage.DeleteMessage : message " + messageNumber + " could not be read");
			deleteSyslogMessage.setInt(1, messageNumber);
			System.out.println(deleteSyslogMessage.toString());
			deleteSyslogMessage.execute();
			syslogMessage.getIamElementReceived().deleteElement(syslogMessage.getIamId());
			syslogMessage.getEntryElementReceived().deleteElement(syslogMessage.getEntryId());
			syslogMessage.getPathElementReceived().deleteElement(syslogMessage.getPathId());
		}
	}

	/**
	 * Exposes the shared insert statement, null until PrepareStatement runs.
	 */
	public static PreparedStatement GetSyslogMessage() {
		return syslogMessage;
	}



	/**
	 * Returns the id of the first message whose receive time and device address match, or -1 if
	 * the retry's pause is interrupted.
	 */
	public static int GetMessage(Timestamp timeStamp,String ip) throws SQLException {

		int ret = -1;
		// Formatted to the millisecond, as the times are stored, so 12:30:45.678 is bound as such.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss.SSS");

		try {

			// The formatter uses the JVM's default time zone.
			getMessageNumber.setString(1, formatter.format(new Date(timeStamp.getTime())));
			getMessageNumber.setString(2, ip);
			System.out.println("getMessage 1 ");
			ResultSet result = getMessageNumber.executeQuery();
			log.debug(getMessageNumber.toString());
			result.next();
			System.out.println("getMessage 2 ");
			System.out.println(getMessageNumber.toString());
			// When no row matches, getInt throws SQLException, which leads to the single retry
			// below.
			ret = result.getInt(1);
			System.out.println("getMessage 3 ");
			System.out.println(ret);

		} catch (SQLException e) {

			// retry the query once after a short pause
			try {
				System.out.println("getMessage catchSQL 1 ");
				Thread.sleep(1000);

				// The retry reuses the parameters already bound; a second SQLException is thrown
				// to the caller.
				ResultSet result = getMessageNumber.executeQuery();
				log.debug(getMessageNumber.toString());
				System.out.println("getMessage catchSQL 2 ");
				result.next();
				System.out.println(getMessageNumber.toString());
				ret = result.getInt(1);
				System.out.println("getMessage catchSQL 3 ");
				System.out.println(ret);

			} catch (InterruptedException e1) {
				System.out.println("getMessage InterruptedException 1 ");

			}

		}
		return ret;
	}

	public int getEntryId() {
		return entryId;
	}
	public void setEntryId(int entryId) {
		this.entryId = entryId;
	}
	public int getIamId() {
		return iamId;
	}
	public void setIamId(int iamId) {
		this.iamId = iamId;
	}
	public int getPathId() {
		return pathId;
	}
	public void setPathId(int pathId) {
		this.pathId = pathId;
	}
	public int getSyslogMessageId() {
		return syslogMessageId;
	}
	public void setSyslogMessageId(int syslogMessageId) {
		this.syslogMessageId = syslogMessageId;
	}
	public Timestamp getTimeReceived() {
		return timeReceived;
	}
	public void setTimeReceived(Timestamp timeReceived) {
		this.timeReceived = timeReceived;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Errors are printed and not thrown; PostgreSQL refuses VACUUM inside a transaction block, so
	 * the statement's connection must be in autocommit.
	 */
	public static void Vacuum(Statement st) {
		try {
			st.execute("VACUUM FULL " + DB_SYS + " ; ");

		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

}
