/*
 * Models one hop of a syslog path (sending host, receiving host, link-property flags and an
 * optional nested path from the previous hop) and moves it between XML, a fixed-width text line
 * and a database table. parseElement fills the fields from a DOM element and recurses into the
 * last child element, and toXml rebuilds the XML by recursing the same way. All instances share
 * static PreparedStatements, which stay null until the Prepare* methods have run against a
 * connection; only then can toDataBase, the lookups, deleteElement or readFromDatabase be called.
 * VerifyPathElement checks a received path against the BEEP TCP session it arrived on, and
 * generatePath builds a path from a stored message's iam element and the local socket.
 */
package gov.nist.registry.syslog.cooked.element;

import com.javaunderground.jdbc.DebugLevel;
import com.javaunderground.jdbc.StatementFactory;

import gov.nist.registry.syslog.SyslogException;
import gov.nist.registry.syslog.reliable.SyslogServer;
import gov.nist.registry.syslog.util.StringPadder;
import gov.nist.registry.syslog.util.SyslogUtil;

import java.net.Inet4Address;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.MessageMSG;
import org.beepcore.beep.transport.tcp.TCPSession;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * 
 * 
 *  Path  = "<path"
			fromFQDN {xs:string}
			fromIP {xs:string}
			toFQDN { xs:string}
			toIP {xs:string}
			linkprops {xs:string} # "oOUAIRLD" 
			pathID  {xs:string} #  xs:unsignedLong
		">" ".." Path "</path>"	# recursive
		|  ">"  ".." #end inner-most Path
		 
  Utilisation :
	PathElement p = new PathElement();
	p.parseElement(stringToXMLElement("<path> </path>"));
	System.out.println(p.toXml());
 *
 */
public class PathElement  implements SyslogElement {

	/**
	 * Table name used in every SQL string built here; because it is public and not final, a change
	 * made before the Prepare methods and CreateTable run changes the table they target.
	 */
	public static String DB_PATH  = "path_element";
	/**
	 * One statement of each kind is shared by all instances, so their bound parameters are shared
	 * as well.
	 */
	private static PreparedStatement pathStatement ;
	private static PreparedStatement ifPathExists;
	private static PreparedStatement getStatementPathId;
		
	// stuff for Tests on existence
	private static PreparedStatement pathExistStatement;
	private static PreparedStatement deletePathElement;
	private static PreparedStatement selectPathStatement;
	/**
	 * -1 means no id has been assigned: toXml then omits pathID, and VerifyPathElement asks the
	 * server for a new one.
	 */
	private int pathId ;
	private String fromFqdn;
	private Inet4Address fromIp;
	private String toFqdn;
	private Inet4Address toIp ;
	private String linkProps;
	/**
	 * Nested path from the previous hop; in the database it is stored as its XML text.
	 */
	private PathElement internalPath; //element Path
	private int privacy;
	
	
	/**
	 * verifyLinkProps accepts only these eight characters, and it requires at least one of 'o' and
	 * 'O'.
	 */
	private static final char STRONG_PRIVACY 						='O';  
	private static final char WEAK_PRIVACY 							='o'; 
	private static final char VALID_USER_AND_IAM_RECEIVED			='U';
	private static final char PROTECTED_BY_AUTHENTICATION_LAYER 	='A';
	private static final char PROTECTED_AGAINST_MESSAGE_REPLAY	='R';
	private static final char PROTECTED_AGAINST_MODIFICATION 		='I';
	private static final char PROTECTED_AGAINST_LOSS 				='L';
	private static final char FROM_IS_DEVICE 				='D';
	/**
	 * Column width of the id in toFile and HeaderToFile.
	 */
	public static final int ID_LENGTH = 10;
	private Log log = LogFactory.getLog(this.getClass());

	
	public PathElement(){
		pathId =-1;
		fromFqdn=null;
		fromIp=null;
		toFqdn=null;
		toIp =null;
		linkProps=null;
		internalPath =null;
	}
	
	
	/*
	 *  Path  = "<path"
				fromFQDN {xs:string}
				fromIP {xs:string}
				toFQDN { xs:string}
				toIP {xs:string}
				linkprops {xs:string} # "oOUAIRLD" 
				pathID  {xs:string} #  xs:unsignedLong
			">" ".." Path "</path>"	# recursive
			|  ">"  ".." #end inner-most Path
		 
	 */

	public String toXml() throws SyslogException {
		StringBuffer result = new StringBuffer();
		result.append("<path ");
		// An FQDN made only of whitespace is treated as absent.
		if ((fromFqdn!=null)&&(!fromFqdn.trim().equals("")))
		{
			result.append("fromFQDN='");
			result.append(SyslogUtil.EscapeXML(this.fromFqdn));
			result.append("' ");
		}
		if (fromIp!=null)
		{
			result.append("fromIP='");
			result.append(this.fromIp.getHostAddress());
			result.append("' ");
		} else
		{
			throw new SyslogException(553);
		}
		if ((toFqdn!=null)&&(!toFqdn.trim().equals("")))
		{
			result.append("toFQDN='");
			result.append(SyslogUtil.EscapeXML(this.toFqdn));
			result.append("' ");
		}
		if (toIp!=null)
		{
			result.append("toIP='");
			result.append(this.toIp.getHostAddress());
			result.append("' ");
		} else
		{
			throw new SyslogException(553);
		}
		if (linkProps!=null)
		{
			result.append("linkprops='");
			result.append(SyslogUtil.EscapeXML(this.linkProps));
			result.append("' ");
		}
		if (this.pathId!=-1)
		{
			result.append("pathID='");
			result.append(this.pathId);
			result.append("'");
		}

			
		result.append(">\n");
		if (this.internalPath!=null)
				result.append(this.internalPath.toXml()); // recursively
		result.append("</path>");
		
		return result.toString();
	}

	
	
	public String toString() {
		return null;
	}

	public void parseElement(Element message) throws SyslogException {
		// If the element is not accepted, the object is left as it was and nothing is thrown.
		if (SyslogMessage.IsValidPathElement(message))
		{
			setFromFqdn(message.getAttribute("fromFQDN"));
			// An unresolvable fromIP or toIP throws 553 and aborts the parse.
			setFromIp(message.getAttribute("fromIP"));		
			setToFqdn(message.getAttribute("toFQDN"));
			setToIp(message.getAttribute("toIP"));
			setLinkProps(message.getAttribute("linkprops"));
			// A pathID that is not numeric, or that is outside int range, throws
			// NumberFormatException from Integer.parseInt.
			setPathId(message.getAttribute("pathID"));
			
			// The last child element is the inner path; text after it, such as whitespace before the
			// closing tag, is skipped.
			Node n = message.getLastChild();
			while (n!=null && n.getNodeType()!=org.w3c.dom.Node.ELEMENT_NODE)
				n = n.getPreviousSibling();
			// A failed inner parse is swallowed: the error is printed, internalPath goes back to
			// null, and the outer fields stay set.
			if (n!=null && n.getNodeType()==org.w3c.dom.Node.ELEMENT_NODE)
			{
				internalPath=new PathElement();
				try{
					internalPath.parseElement((Element)n);
				}catch(Exception e)
				{
					System.err.println("PathElement.parse :error ");
					internalPath=null;
				}
			}
		}
	}

	
	public String toFile() {
		// A path without its IPs is incomplete, so no line is produced.
		if (this.fromIp == null || this.toIp == null) {
			return null;
		}
		// The fixed widths line up with the columns written by HeaderToFile.
		return StringPadder.rightPad("" + this.pathId, " ", ID_LENGTH)
				+ StringPadder.rightPad(this.fromFqdn != null ? this.fromFqdn : "", " ", IamElement.FQDN_LENGTH)
				+ StringPadder.rightPad(this.fromIp.getHostAddress(), " ", IamElement.IP_LENGTH)
				+ StringPadder.rightPad(this.toFqdn != null ? this.toFqdn : "", " ", IamElement.FQDN_LENGTH)
				+ StringPadder.rightPad(this.toIp.getHostAddress(), " ", IamElement.IP_LENGTH)
				+ (this.linkProps != null ? this.linkProps : "");
	}


	/**
	 * Header row for toFile; LinkProps is the last column, so it is not padded.
	 */
	public static String HeaderToFile()
	{
		return StringPadder.rightPad("PathID", " ", ID_LENGTH)
				+ StringPadder.rightPad("FromFQDN", " ", IamElement.FQDN_LENGTH)
				+ StringPadder.rightPad("FromIP", " ", IamElement.IP_LENGTH)
				+ StringPadder.rightPad("ToFQDN", " ", IamElement.FQDN_LENGTH)
				+ StringPadder.rightPad("ToIP", " ", IamElement.IP_LENGTH)
				+ "LinkProps";
	}



	
	public String getFromFqdn() {
		return fromFqdn;
	}

	
	/**
	 * An empty string clears the field to null.
	 */
	public void setFromFqdn(String fromFqdn) {
		if ((fromFqdn!=null)&&(!fromFqdn.equals("")))
			this.fromFqdn = fromFqdn;
		else
			this.fromFqdn=null;
	}


	/**
	 * Derives the FQDN by reverse lookup of the address, which may block on DNS; a null address
	 * leaves the field unchanged.
	 */
	public void setFromFqdn(Inet4Address fromIp)
	{
		if (fromIp!=null){
			this.fromFqdn = fromIp.getCanonicalHostName();
		}
	}

	public Inet4Address getFromIp() {
		return fromIp;
	}

	public void setFromIp(Inet4Address fromIp) {
		if (fromIp!=null)
			this.fromIp = fromIp;
	}
	
	/**
	 * Accepts a literal address or a host name; the cast throws ClassCastException if the name
	 * resolves to an IPv6 address.
	 */
	public void setFromIp(String fromIp) throws SyslogException {
		try {
			this.fromIp = (Inet4Address)Inet4Address.getByName(fromIp);
		} catch (UnknownHostException e) {
			System.out.println("Unknown Ip");
			// The field is cleared before 553 is thrown, so a failed parse leaves fromIp null.
			this.fromIp =null;
			throw new SyslogException(553,"PathElement.setIP : unknown host "+fromIp,this.getClass());
		}
	}
	
	public String getLinkProps() {
		return this.linkProps;
	}

	/**
	 * Null or empty leaves the existing value in place, so properties set earlier survive.
	 */
	public void setLinkProps(String linkProps) {
		if ((linkProps!=null)&&(!linkProps.equals("")))
			this.linkProps = linkProps;
	}
	/**
	 * ADD a linkProps char to the link Prop.
	 * 
	 */
	public void addLinkProps(char oneParameter) {
		// A flag is appended only if it is absent: "D" plus 'O' gives "DO", and a second 'O'
		// leaves "DO".
		if (this.linkProps == null )
			this.linkProps=new String();
		if (this.linkProps.indexOf(oneParameter)==-1)
		  linkProps = linkProps.concat(String.valueOf(oneParameter));
	}

	public int getPathId() {
		return pathId;
	}

	/**
	 * Only positive ids are stored; 0 or a negative value keeps the previous id, which starts at
	 * -1.
	 */
	public void setPathId(int pathId) {
		if (pathId>0)
			this.pathId = pathId;
	}
	
	public void setPathId(String pathId) {
		if ((pathId!=null)&&(!pathId.equals("")))
			this.setPathId(Integer.parseInt(pathId));
	}
	
	
	public String getToFqdn() {
		return toFqdn;
	}


	/**
	 * Unlike setFromFqdn, an empty value keeps the previous FQDN.
	 */
	public void setToFqdn(String toFqdn) {
		if ((toFqdn!=null)&&(!toFqdn.equals("")))
			this.toFqdn = toFqdn;
	}

	
	public void setToFqdn(Inet4Address toIp)
	{
		if (toIp!=null)
			this.toFqdn = toIp.getCanonicalHostName();
	}
	
	
	public Inet4Address getToIp() {
		return toIp;
	}

	public void setToIp(Inet4Address toIp) {
		// Unlike setFromIp(Inet4Address), null is stored here.
		this.toIp = toIp;
	}
	
	public void setToIp(String toIp) throws SyslogException {
		try {
			this.toIp = (Inet4Address)Inet4Address.getByName(toIp);
		} catch (UnknownHostException e) {
			System.out.println("Unknown Ip");
			this.toIp =null;
			throw new SyslogException(553,"PathElement.setIP : unknown host "+toIp,this.getClass());
		}
		
	}

	
	
	public boolean verifyLinkProps() throws SyslogException
	{
		// Returns true or throws 555; e.g. "OUD" passes, "UD" fails for lack of 'o' or 'O', and
		// "OX" fails at 'X'. Duplicate flags are allowed.
		if ((this.linkProps == null)||(this.linkProps.equals(""))) 
			throw new SyslogException(555,"error : linkprops field empty or null",this.getClass());
		
		char linkpropsOptions [] =
			{WEAK_PRIVACY, STRONG_PRIVACY, VALID_USER_AND_IAM_RECEIVED, PROTECTED_BY_AUTHENTICATION_LAYER,
			PROTECTED_AGAINST_MESSAGE_REPLAY, PROTECTED_AGAINST_MODIFICATION, PROTECTED_AGAINST_LOSS, 
			FROM_IS_DEVICE};
		
		if ((this.linkProps.indexOf(WEAK_PRIVACY)==-1)&&(this.linkProps.indexOf(STRONG_PRIVACY)==-1))		
			throw new SyslogException(555,"error : linkprops 'o' or 'O' are missing",this.getClass());
		else
		{
			char linkPropsTmp[] = this.linkProps.toCharArray();
			boolean found =false;
			for (int i=0;i<linkPropsTmp.length;i++){
				for (int j=0;j< linkpropsOptions.length;j++){
					if (linkPropsTmp[i]==linkpropsOptions[j])
					{
						found=true;
						break;
					}
				}
				if (found==false)
					throw new SyslogException(555,"error linkprops incorrect",this.getClass());
				// Reset for the next character, so each character is checked on its own.
				found=false;
			}
			return true;
		}
	}
	
	
	public PathElement getInternalPath() {
		return internalPath;
	}

	public void setInternalPath(PathElement internalPath) {
		this.internalPath = internalPath;
	}

	public void setInternalPath(String inInternalPath) throws BEEPException, Exception
	{
		this.internalPath = new PathElement();
		internalPath.parseElement(SyslogUtil.StringToXMLElement(inInternalPath));
	}
	
	
	/**
	 * given in Parameter a SyslogMessage
	 * performs all the verifications : pathElements is consistent
	 * AND important DataBase operation : pathId is generated !!!!
	 * 
	 * ATTN Right now, only PathElements exchanged in Iam are verified :  not the internal Paths
	 * 
	 */
	public static boolean VerifyPathElement(SyslogMessage sysMessage,MessageMSG message,SyslogServer server) 
		throws SyslogException
	{
		// Only the top-level received path is checked; its internalPath is not checked.
		PathElement element = sysMessage.getPathElementReceived();
		if (element==null) // message dont have anny PAthELement
			return true;   // true because no error
		// The server call assigns and persists a new id when the message carried none.
		if (element.getPathId()==-1)
			element.setPathId(server.generatePathIDElement());//IMPORTANT PERSITENT FUNCTION
		
		// Assumes a TCP transport; any other session type makes this cast throw.
		TCPSession currentSession = (org.beepcore.beep.transport.tcp.TCPSession)message.getChannel().getSession();
		IamElement iamElement = sysMessage.getIamElementReceived();
		//fromIp
		if (!element.fromIp.equals( currentSession.getSocket().getInetAddress()))
			throw new SyslogException(555,"\"fromIP\" must match the underlying transport connection.",PathElement.class);
		// fromFQDN is compared with the iam element's FQDN, and only when an iam was received.
		if(element.fromFqdn!=null){
			if (iamElement!=null){
				if (!element.fromFqdn.equals(iamElement.getFqdn()))
				{
					throw new SyslogException(555,"\"fromFqdn\" must match the underlying transport" +
								" connection("+ element.fromFqdn+" different of " +
								currentSession.getSocket().getInetAddress().getCanonicalHostName(),
								PathElement.class);}

			}
		}
		//toIp 
		if (!element.toIp.equals(currentSession.getSocket().getLocalAddress()))
			throw new SyslogException(555,"\"toIP\" must match the underlying transport connection. -",PathElement.class);
		if (element.toFqdn!=null)
		{
			// toFQDN must equal the canonical name of the local address, which may need a reverse
			// DNS lookup.
			if (!element.toFqdn.equals(currentSession.getSocket().getLocalAddress().getCanonicalHostName()))
			{
				throw new SyslogException(555,"\"toFqdn\" must match the underlying transport connection."+element.toFqdn+"" +
						"different of "+currentSession.getSocket().getLocalAddress().getCanonicalHostName(),PathElement.class);
			}
		}
		
		String returnVerify=null;
		// Throws 555 on malformed flags before the flag checks below, which also ensures linkProps
		// is not null for the indexOf calls.
		element.verifyLinkProps();
		
		//linkprops "O" = Encrypteds
		if  (element.linkProps.indexOf(PathElement.STRONG_PRIVACY)!=-1){
			if ((currentSession.getTuningProperties()==null)||
					(!currentSession.getTuningProperties().getEncrypted()))
				throw new SyslogException(555,"error : Linkprops specifies that channel must be encrypted",PathElement.class);
		}
		if (element.linkProps.indexOf(PathElement.WEAK_PRIVACY)!=-1){
			if ((currentSession.getTuningProperties()!=null) && (currentSession.getTuningProperties().getEncrypted()))
				new SyslogException(555,"error : Linkprops specifies that channel is not encrypted as it is",PathElement.class);
		}
		// 'U' requires that an iam element was received with the message.
		if (element.linkProps.indexOf(PathElement.VALID_USER_AND_IAM_RECEIVED)!=-1)
		{
			if (iamElement==null)
			{
				throw new SyslogException(555,"error : Linkprops includes 'U' but no 'iam' received",PathElement.class);
			}
		}

		return true;
	}
	
	/**
	 * For internalPath, 2 paths are identical iff they have the same FQDN IP LinkPROPS and INTERNALPATH
	 * @param element
	 * @return
	 */
	public boolean equals(PathElement element)
	{
		// This overload is chosen only when the argument's static type is PathElement; calls made
		// through Object use identity.
		if (element==null)
			return false;
		// Every field must match, including pathId and the whole nested chain; absent fields match
		// absent ones.
		if ((Objects.equals(fromFqdn,element.fromFqdn))&&(Objects.equals(toFqdn,element.toFqdn))
				&&(Objects.equals(fromIp,element.fromIp))&&(Objects.equals(toIp,element.toIp))
				&&(Objects.equals(linkProps,element.linkProps))&&(pathId==element.pathId)
				&&(internalPath==null ? element.internalPath==null : internalPath.equals(element.internalPath)))
			return true;
		return false;
	}
	
	
	/**
	 *  return the DataBase Id of the PathElement
	 * 
	 */
	public int toDataBase() throws java.sql.SQLException
	{
		// Binds the seven columns in insert order, storing absent optional fields as empty
		// strings. Requires PrepareStatement and both IPs to be set. If the inner toXml throws,
		// the error is printed and -1 is returned without an insert; an SQLException propagates.
		try{
			pathStatement.setInt(1, pathId);
		if (fromFqdn!=null)
			pathStatement.setString(2,fromFqdn);
		else
			pathStatement.setString(2,"");
		pathStatement.setString(3,fromIp.getHostAddress());
		if (toFqdn!=null)
			pathStatement.setString(4,toFqdn);
		else
			pathStatement.setString(4,"");
		pathStatement.setString(5,toIp.getHostAddress());
		if (linkProps!=null)
			pathStatement.setString(6,linkProps);
		else
			pathStatement.setString(6,"");
		if (internalPath!=null)
			pathStatement.setString(7,internalPath.toXml());
		else
			pathStatement.setString(7, "");
		pathStatement.execute();
		log.debug("PathElement,pathStatement : " + pathStatement.toString());
		return this.pathId;
		} 		catch (gov.nist.registry.syslog.SyslogException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Must run with a live connection before toDataBase or the static getters are used. The two
	 * lookups match on from_ip, to_ip, linkprops and internal_path, not on the FQDNs or the id.
	 */
	public static void PrepareStatement(Connection database) throws java.sql.SQLException{
		DebugLevel debug = DebugLevel.OFF;
		String sqlStatement = "insert into " + DB_PATH  + "(Path_ID, from_FQDN," +
				"from_IP, to_Fqdn, " +
				"to_IP, linkprops, internal_Path )"+
				 " values " +
				"(?, ? , ? , ? , ? , ? , ?   );";		
		pathStatement = StatementFactory.getStatement(database,sqlStatement,debug);
		
		sqlStatement = "select count(*) from "+ DB_PATH +" where from_ip=? " +
				"and to_ip=? and linkprops=? and internal_path=?;";
		ifPathExists = StatementFactory.getStatement(database,sqlStatement,debug);
		
		sqlStatement="select path_id from "+ DB_PATH + " where from_ip=? " +
		"and to_ip=? and linkprops=? and internal_path=?;";
		getStatementPathId = StatementFactory.getStatement(database,sqlStatement,debug);
}
	
public static void PrepareDeleteStatement(Connection database) throws java.sql.SQLException{
	DebugLevel debug = DebugLevel.OFF;
	
	String sqlStatement = "DELETE FROM "+ DB_PATH + " WHERE path_ID = ? ;";		
	deletePathElement = StatementFactory.getStatement(database,sqlStatement,debug);
}

public static void PrepareExistStatement(Connection database) throws java.sql.SQLException{
	DebugLevel debug = DebugLevel.OFF;
	
	String sqlStatement = "SELECT COUNT(*) FROM "+ DB_PATH +
		" WHERE path_ID = ? ;";			
	pathExistStatement =StatementFactory.getStatement(database,sqlStatement,debug);
	
}


/**
 * path_ID is the primary key, and the row with id -1 and blank fields is a placeholder. An
 * SQLException is logged, and the steps after the failing one are skipped.
 */
public static void CreateTable(Statement st)
{
	try
	{
		st.execute("CREATE TABLE "+DB_PATH +"("+ 
			"path_ID         BIGINT NOT NULL," +
			"from_FQDN       VARCHAR(50)     NULL,"+
			"from_IP         VARCHAR(15) NOT NULL,"+
			"to_FQDN         VARCHAR(50)     NULL,"+
			"to_IP           VARCHAR(15) NOT NULL,"+
			"linkprops       VARCHAR(10)     NULL,"+
			"internal_path   TEXT            NULL,"+
			"CONSTRAINT pk_"+PathElement.DB_PATH+ " PRIMARY KEY (path_ID));");
		st.execute("GRANT ALL ON "+DB_PATH+" TO GROUP public;");
		st.execute("insert into "+DB_PATH + "( path_ID, from_FQDN, from_IP, to_FQDN, to_IP, linkprops " +
					", internal_path ) values " +
					"(-1,' ',' ',' ',' ',' ',' ') ;");
	} catch (SQLException e){
		SyslogServer.databaseLog.error(e.getMessage());
	}
}

public boolean exists(PreparedStatement ifPathExistsStatement) throws SQLException, SyslogException
{
	// Throws 554 when an IP is missing; otherwise it binds the same key columns as
	// getPathDataBaseId and returns true when at least one row matches.
	if (fromIp==null)
		throw new SyslogException(554,"fromIp must not be null",this.getClass());
	ifPathExistsStatement.setString(1,fromIp.getHostAddress());
	if (toIp==null)
		throw new SyslogException(554,"toIp must not be null",this.getClass());
	ifPathExistsStatement.setString(2,toIp.getHostAddress());
	if (linkProps!=null)
		ifPathExistsStatement.setString(3,linkProps);
	else
		ifPathExistsStatement.setString(3,"");
	if (internalPath!=null)
		ifPathExistsStatement.setString(4,internalPath.toXml());
	else
		ifPathExistsStatement.setString(4,"");
	ResultSet result = ifPathExistsStatement.executeQuery();
	log.debug("PathElement,IfExistStatement : " + ifPathExistsStatement.toString());
	// count(*) always yields one row, so the result of next() is not checked.
	result.next();
	int numRes = result.getInt(1);
	if (numRes>0)
		return true;
	else
		return false;
}

public int getPathDataBaseId(PreparedStatement getPathIdStatement) throws SQLException, SyslogException
{
	// Returns path_id of the first matching row. Call it only after exists has returned true: with
	// no match, getInt throws SQLException because no row is current.
	getPathIdStatement.setString(1,fromIp.getHostAddress());
	getPathIdStatement.setString(2,toIp.getHostAddress());
	if (linkProps!=null)
		getPathIdStatement.setString(3,linkProps);
	else
		getPathIdStatement.setString(3,"");
	if (internalPath!=null)
		getPathIdStatement.setString(4,internalPath.toXml());
	else
		getPathIdStatement.setString(4,"");
	ResultSet result = getPathIdStatement.executeQuery();
	result.next();
	return result.getInt(1);
}

public int getPathKey() throws SyslogException
{
	return (fromIp.getHostAddress() + toIp.getHostAddress() + linkProps +
			(internalPath!=null ? internalPath.toXml() : "")).hashCode();
}

public static PreparedStatement GetStatementPathId()
{
	return getStatementPathId;
}

public static PreparedStatement GetIfPathExists()
{
	return ifPathExists;
}

public static PreparedStatement GetPathStatement()
{
	return pathStatement;
}

/**
 * returns false when the session is encrypted, true otherwise
 */
public static boolean IsEncrypted(TCPSession currentSession)
{
	// For the same session, the private isEncrypted returns the opposite value.
	if ((currentSession.getTuningProperties()!=null)&&
			(currentSession.getTuningProperties().getEncrypted()))
		return false;
	else
		return true;
}

public static void PrepareReadStatement(Connection database) throws SQLException
{
	DebugLevel debug = DebugLevel.OFF;
	// The column order here is the order that readFromDatabase reads.
	String sqlStatement = "SELECT path_ID, from_FQDN, from_IP, to_FQDN, to_IP, linkprops, internal_path FROM "
			+ DB_PATH + " WHERE path_ID = ? ;";
	selectPathStatement = StatementFactory.getStatement(database,sqlStatement,debug);
}

public static void Vacuum(Statement st)
{
	try {
		// Compacts the table; an SQLException is printed and not rethrown.
		st.execute("VACUUM FULL " + DB_PATH + " ; ");
	} catch (SQLException e) {
		e.printStackTrace();
	}
}



public boolean ifElementExist(int elementId) throws SQLException {
	  pathExistStatement.setInt(1,elementId);
	  ResultSet result= pathExistStatement.executeQuery();
	  result.next();
	  // Requires exactly one row and an id other than -1, so the placeholder row from CreateTable
	  // is never reported as existing or deleted.
	  if ((result.getInt(1)==1)&&(elementId!=-1))
	  	return true;
	  else
	  	return false;
  }

  public void deleteElement(int elementId) throws SQLException{
	  // Requires PrepareExistStatement and PrepareDeleteStatement; when no row matches, nothing is
	  // deleted.
	  if (ifElementExist(elementId)==true){
		  deletePathElement.setInt(1,elementId);
		  System.out.println(deletePathElement.toString());
		  deletePathElement.execute();
	  }
	  
}




public void readFromDatabase(int elementNumber) throws SQLException{
	selectPathStatement.setInt(1,elementNumber);
	ResultSet resultSet = selectPathStatement.executeQuery();
	// When no row matches, the object is unchanged.
	if (resultSet.next()) {
		// Columns in the SELECT order of PrepareReadStatement; empty strings stand for absent
		// fields, as toDataBase stores them.
		setPathId(resultSet.getInt(1));
		setFromFqdn(resultSet.getString(2));
		try {
			// A failed IP parse is printed and leaves that field null, and the remaining columns
			// are still read.
			setFromIp(resultSet.getString(3));
		} catch (SyslogException e) {
			e.printStackTrace();
		}
		setToFqdn(resultSet.getString(4));
		try {
			setToIp(resultSet.getString(5));
		} catch (SyslogException e) {
			e.printStackTrace();
		}
		setLinkProps(resultSet.getString(6));
		String internal = resultSet.getString(7);
		if (internal != null && !internal.equals("")) {
			try {
				setInternalPath(internal);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}

//----------------------------------- COMPOSITE INTERFACE -------------------------------------------



private boolean isEncrypted(TCPSession currentSession) {
	if ((currentSession.getTuningProperties()!=null)&&
			(currentSession.getTuningProperties().getEncrypted()))
			return true;
		else 
			return false;
}

public void  generatePath(MessageMSG message,gov.nist.registry.syslog.reliable.SyslogServer server,int table_hash_ID)
						throws SyslogException
{
	SyslogMessage originalMessage;	
	
	// Throws 530 when no message is stored under the given key, and 535 when that message carries
	// no iam.
	originalMessage=server.getSyslogMessageTable().get(table_hash_ID);
	if (originalMessage==null)// no message was send
		throw new SyslogException(530);	
	if (originalMessage.getIamElementReceived()==null)
		throw new SyslogException(535,"No iam received",this.getClass());

	this.setFromFqdn(originalMessage.getIamElementReceived().getFqdn());
	this.setFromIp(originalMessage.getIamElementReceived().getIp());
	
	// The from side comes from the iam element and the to side from the local socket; the cast
	// fails if the local address is IPv6.
	this.setToIp((Inet4Address)(((TCPSession)message.getChannel().getSession()).getSocket().getLocalAddress()));
	this.setToFqdn(((TCPSession)message.getChannel().getSession()).getSocket().getLocalAddress().getCanonicalHostName());
	this.setPathId(server.generatePathIDElement());
	// A device's iam adds the 'D' flag.
	if (originalMessage.getIamElementReceived().getType()==IamElement.DEVICE_TYPE)
		this.addLinkProps(PathElement.FROM_IS_DEVICE);
	
	
	// 'O' marks an encrypted session and 'o' an unencrypted one.
	if (this.isEncrypted((TCPSession)message.getChannel().getSession()))
		this.addLinkProps(PathElement.STRONG_PRIVACY);
	else
		this.addLinkProps(PathElement.WEAK_PRIVACY);
	
	// The stored message now references this object, so later changes to it are visible through
	// that message.
	originalMessage.setPathElementReceived(this);
}
}
