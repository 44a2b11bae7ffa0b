package gov.nist.registry.atna.element;

import com.javaunderground.jdbc.DebugLevel;
import com.javaunderground.jdbc.StatementFactory;

import gov.nist.registry.atna.ATNAException;
import gov.nist.registry.atna.messages.AuditMessage;
import gov.nist.registry.atna.servers.ATNAReliableCollector;
import gov.nist.registry.syslog.util.MyInteger;
import gov.nist.registry.syslog.util.SyslogUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p> Java class for ActiveParticipantType class
*  The active participants involved in the event, e.g., users, systems, I/O devices, and the media.
*  This XML representation of a audit event.
*/
@XmlType(name = "ActiveParticipantType", propOrder = {"roleIDCode"})

public class ActiveParticipantType 
{
	/** Messagelog of the class */
	public static Log messageLog = LogFactory.getLog(ActiveParticipantType.class);
	
	/** Name of the table ActiveParticipantType in the database */
	public static String DB_Active_Participant_Type = "active_participant";
	
	/** Name of the table RoleIDCode in the database */
	public static  String DB_Role_ID = "role_id_code";
	
	/** Prepared Statement used when inserting an an ActiveParticipant in the active_participant table**/
	public static PreparedStatement InsertActiveParticipantStatment;
	
	/** Prepared Statement used to get the current value of the active_participant_id sequence**/
	public static PreparedStatement GetStringCurrValueStatement;
	
	/** Prepared Statement used when inserting an an RoleID Code in the role_id_code table**/
	public static PreparedStatement InsertRoleIDStatement;
	
	/** Prepared Statement used to Select an ActiveParticipant from the active_participant table**/
	public static PreparedStatement SelectActiveParticipantStatement;
	
	/** Prepared Statement used to Select a Role ID from the role_id_code table**/
	public static PreparedStatement SelectRoleIDCodeStatement;
	
	/**Prepared Statement used to delete an Active Participant from the active_participant table */
	public static PreparedStatement DeleteActiveParticipant;
	
	/**Prepared Statement used to delete an Role ID Code from the role_id table */
	public static PreparedStatement DeleteRoleId;

	
	/** represent a ActiveParticipant XmL Node*/
	private Element activeParticipantNode ;
	 @XmlElement(name = "RoleIDCode")
		protected List<CodedValueType> roleIDCode;  // Coded values describing the roles of the active participant for this event. 
	
	/** Document DOM */
	private Document doc;
	
	
	 /** Contructor to a generate fake ActiveParticipant 
	*/
	public ActiveParticipantType() throws ParserConfigurationException 
	{

		// Each instance owns its own Document, and every child element is created from it, because
		// DOM only lets appendChild take nodes made by the same owner document.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder=  factory.newDocumentBuilder();
		doc = docBuilder.newDocument();
		activeParticipantNode= doc.createElement("ActiveParticipant");
	}

	 /** Contructor  
	@param userID 	The user ID of the active participant.	

	*/
	public ActiveParticipantType(String userID) throws ParserConfigurationException, FactoryConfigurationError 
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder=  factory.newDocumentBuilder();
		doc = docBuilder.newDocument();
		activeParticipantNode= doc.createElement("ActiveParticipant");
		// A participant built from a user ID counts as the requestor unless setUserIsRequestor is
		// called later.
		setUserID(userID);
		setUserIsRequestor(true);
	}
//----------------------------------------------------

	public List<CodedValueType> getRoleIDCode() {
		// Created on first use. toHtml and toDataBase read the field directly, so they must still
		// handle null when no role was ever added.
		if (roleIDCode == null) {
			roleIDCode = new ArrayList<CodedValueType>();
		}
		return this.roleIDCode;
	}
	
	public void setRoleIDCode (CodedValueType value) 
	{
		// A null value is ignored. Otherwise the value goes into both the list and the DOM, which
		// keeps toHtml and toXML in step.
		if ( value != null )
		{
			// Update DOM
		getRoleIDCode().add(value);
		Element eventIDElement= doc.createElement("RoleIDCode");
		try {
				// If getCode throws, the RoleIDCode element is still appended, just without a code
				// attribute.
				eventIDElement.setAttribute("code", value.getCode());
			} catch (DOMException e) {
			} catch (ATNAException e) {
				
			}
		if ( value.getCodeSystem() !=null  && !value.getCodeSystem().equals(""))
		eventIDElement.setAttribute("codeSystem", value.getCodeSystem());
		if ( value.getCodeSystemName() !=null  && !value.getCodeSystemName().equals(""))
			eventIDElement.setAttribute("codeSystemName", value.getCodeSystemName());
		if ( value.getDisplayName() !=null  && !value.getDisplayName().equals(""))
			eventIDElement.setAttribute("displayName", value.getDisplayName());
		
		activeParticipantNode.appendChild(eventIDElement);
		}
	}

	
	public String getAlternativeUserID() 
	{
		return activeParticipantNode.getAttribute("AlternativeUserID");
	}
	public void setAlternativeUserID(String value) 
	{
		if ( value != null && !value.equals(""))
		activeParticipantNode.setAttribute("AlternativeUserID", value);
	}
	public String getNetworkAccessPointID() 
	{
		return activeParticipantNode.getAttribute("NetworkAccessPointID");
	}
	
	public void setNetworkAccessPointID(String value) 
	{
		if ( value != null && !value.equals(""))
		activeParticipantNode.setAttribute("NetworkAccessPointID", value);
	}
	
	public String getNetworkAccessPointTypeCode() 
	{
		// DOM getAttribute returns "" for an absent attribute, so the hasAttribute and empty
		// checks are what let this return null.
		if ( activeParticipantNode.hasAttribute("NetworkAccessPointTypeCode")  && !activeParticipantNode.getAttribute("NetworkAccessPointTypeCode").equals(""))
			return activeParticipantNode.getAttribute("NetworkAccessPointTypeCode");
		else 
			return null;
	}
	
	/** Return the value of the NetworkAccessPointTypeCodeError attribute if it exists 
	 * @return null if the attribute doesn't exist
	 * @return the value if it exists.
	 * */
	
	public String getNetworkAccessPointTypeCodeError() 
	{
		
		if ( activeParticipantNode.hasAttribute("NetworkAccessPointTypeCodeError")  && !activeParticipantNode.getAttribute("NetworkAccessPointTypeCodeError").equals(""))
			return activeParticipantNode.getAttribute("NetworkAccessPointTypeCodeError");
		else 
			return null;
	}	
	
	/** Get the name of the NetworkAcessPointTypeCode 
	 * + 1  for Machine Name, including DNS name
	 * + 2  for IP Address
	 * + 3 for Telephone Number
	 * @return the name of the type, or null for any other code
	 */
	public String getNetworkAccessPointTypeName()
	{

		// Callers must first make sure getNetworkAccessPointTypeCode() is non-null. toHtml does
		// this check.
		if ( getNetworkAccessPointTypeCode().equals("1") )
		{
			return "Machine Name, including DNS name";
		} 
		else if (  getNetworkAccessPointTypeCode().equals("2") )
		{
			return "IP Address";
		}
		else if (  getNetworkAccessPointTypeCode().equals("3") )
		{
			return "Telephone Number";
		}
		else 
		{
			return null;
		}
		
	}

	/** Get the name of the NetworkAcessPointTypeCode 
	 * + 1  for Machine Name, including DNS name
	 * + 2  for IP Address
	 * + 3 for Telephone Number
	 * @param networkAccessPointType The number of the CodedValuetype
	 * @return the name of the type, or null for any other code
	 */
	public static String GetNetworkAccessPointTypeName(int networkAccessPointType)
	{

		// Static twin of getNetworkAccessPointTypeName, so GetFieldRule can list the names without
		// an instance.
		if ( networkAccessPointType == 1 )
		{
			return "Machine Name, including DNS name";
		} 
		else if (  networkAccessPointType == 2 )
		{
			return "IP Address";
		}
		else if (  networkAccessPointType == 3 )
		{
			return "Telephone Number";
		}
		else 
		{
			return null;
		}
		
	}
	
	
	public void setNetworkAccessPointTypeCode(short value) throws ATNAException 
	{
		
		// Only 1, 2 and 3 are stored as NetworkAccessPointTypeCode.
		switch ( value )
		{
		case 1:
		case 2:
		case 3:
			activeParticipantNode.setAttribute("NetworkAccessPointTypeCode", Short.toString(value));
			break;
		default:
			// An out-of-range code is kept in a separate attribute before throwing. The valid
			// attribute stays limited to 1..3, while the raw value still reaches toHtml and the
			// varchar(15) column.
			activeParticipantNode.setAttribute("NetworkAccessPointTypeCodeError", Short.toString(value));
			throw new ATNAException("Invalid value for NetworkAccessPointTypeCode",this);		
		}
		
		
	}
	// A non-numeric string, or one outside the short range such as "70000", is recorded as
	// NetworkAccessPointTypeCodeError here (a null or empty one sets neither attribute). A numeric
	// value outside 1..3 is recorded as NetworkAccessPointTypeCodeError by the short overload.
	public void setNetworkAccessPointTypeCode(String value)  
	{
		short intValue =1;
	
		try 
		{
			intValue= Short.parseShort(value);
			setNetworkAccessPointTypeCode(intValue);
		} 
		catch (NumberFormatException e) 
		{
			if ( value != null && !value.equals(""))
			activeParticipantNode.setAttribute("NetworkAccessPointTypeCodeError", value);
		} catch (ATNAException e) 
		{
			
		}
	}

	public String getUserID() throws ATNAException 
	{
		// An empty UserID counts as missing, the same as an absent one.
		if ( activeParticipantNode.hasAttribute("UserID")  && !activeParticipantNode.getAttribute("UserID").equals(""))
			return activeParticipantNode.getAttribute("UserID");
		else
			throw new ATNAException("UserID is null", this) ;
			}

	public void setUserID(String value) 
	{
	
		// A null or empty ID leaves UserID unset and only marks UserIDError, so getUserID throws
		// afterwards.
		if ( value != null && !value.equals(""))
		activeParticipantNode.setAttribute("UserID", value);
		else activeParticipantNode.setAttribute("UserIDError", "" );
	}

	
	public String isUserIsRequestor() throws ATNAException 
	{
		
		String bool = activeParticipantNode.getAttribute("UserIsRequestor");
        
        // Accepts any letter case and returns the stored text unchanged. A missing attribute reads
        // as "", so it throws.
        if ( bool.toLowerCase().equals("true") || bool.toLowerCase().equals("false")  )
        return bool;
        else throw new ATNAException("Error value for UserIsRequestor attribute",this); 
	}
	
	public String getUserIsRequestorError(  ) 
	{
		
		return activeParticipantNode.getAttribute("UserIsRequestorError");
	
	}

	public void setUserIsRequestor(boolean value) 
	{
		activeParticipantNode.setAttribute("UserIsRequestor", Boolean.toString(value));
	}
	
	// value must be non-null.
	public void setUserIsRequestor(String value) 
	{
		if ( value.toLowerCase().equals("true"))
			setUserIsRequestor(true);
		else if ( value.toLowerCase().equals("false"))
			setUserIsRequestor(false);
		else
		{
			// An invalid value leaves UserIsRequestor as it was, so isUserIsRequestor still throws
			// unless a valid value was set earlier.
			activeParticipantNode.setAttribute("UserIsRequestorError", value);
		}
	}

	public String getUserName() 
	{
		return activeParticipantNode.getAttribute("UserName");
	}

	
	public void setUserName(String value) 
	{
		if ( value != null && !value.equals(""))
		activeParticipantNode.setAttribute("UserName", value);
	}
	
	
	/**
	 * @return the XML representation of the ActiveParticipantType
	 */
	 public String toXML()
	 {
		return SyslogUtil.XMLElementToString(activeParticipantNode);
	 }
//-----------------------------------------------------------
	/**
	 * Return the HTML representation of the active Participant 
	 *@return String HTML representation of the active Participant 
	 */
	public String toHtml(int participantNumber)
	{
		StringBuffer stringHtml= new StringBuffer();
		
		
		// participantNumber appears only in the title.
		stringHtml.append("<div class='DivActiveParticipant'>\n<div class='Title ActiveParticipant'>Active Participant "+participantNumber+":</div>\n");
		
		//============================== Role ID Code =========================================
		    for ( int i = 0 ; (roleIDCode != null) && i < roleIDCode.size(); i++  )
			{
				CodedValueType roleIDCodeValue = roleIDCode.get(i);
				if ( roleIDCodeValue != null )
				{
					// When getCode throws, code is still null here, so the highlighted line shows
					// an empty code.
					String code =null;
					try 
						{
							code = roleIDCodeValue.getCode();
							// if the role ID Code value is correctly formatted
							stringHtml.append("<div class='ActiveParticipant_param ActiveParticipant RoleIDCode'>Role ID Code code : "+escapeHtml(code)+"</div>\n");
						} catch (ATNAException e) 
						{
							// if the role ID Code value is incorrectly formatted
							if ( code ==null) code ="";
							// HighLight lines call the page's getFieldRules, whose arguments match
							// the field names GetFieldRule accepts.
							stringHtml.append("<div class='ActiveParticipant_param ActiveParticipant RoleIDCode HighLight'  "+AuditMessage.HTML_BEHAVIOR+" onclick='getFieldRules( \"CodedValue\" , \"code\");'>Role ID Code code : "+escapeHtml(code)+"</div>\n");
						}
					  // test if there is a codeSystem
					    if ( roleIDCodeValue.getCodeSystem() != null && !roleIDCodeValue.getCodeSystem().trim().equals("")  )
					    	stringHtml.append ("<div class='ActiveParticipant_param ActiveParticipant RoleIDCode'>Code System :"+escapeHtml(roleIDCodeValue.getCodeSystem())+"</div>\n");
					    	
					    if ( roleIDCodeValue.getCodeSystemName() != null && !roleIDCodeValue.getCodeSystemName().trim().equals("")  )
					    	stringHtml.append ("<div class='ActiveParticipant_param ActiveParticipant RoleIDCode'>Code System Name:"+escapeHtml(roleIDCodeValue.getCodeSystemName())+"</div>\n");  	

					    if ( roleIDCodeValue.getDisplayName() != null && !roleIDCodeValue.getDisplayName().trim().equals("")  )
					    	stringHtml.append ("<div class='ActiveParticipant_param ActiveParticipant RoleIDCode'>Code Display Name:"+escapeHtml(roleIDCodeValue.getDisplayName())+"</div>\n");
					    
					    if (roleIDCodeValue.getOriginalText() != null && !roleIDCodeValue.getOriginalText().trim().equals("") )
					    stringHtml.append("<div class='ActiveParticipant_param ActiveParticipant RoleIDCode'>Original Text:"+escapeHtml(roleIDCodeValue.getOriginalText())+"</div>\n");
					   }
			 }
			
		    //============================== User ID =========================================
		    //test if user ID exists
			try 
			{
				stringHtml.append ("<div class='ActiveParticipant_param ActiveParticipant'>User ID : "+escapeHtml(getUserID())+"</div>\n");
			} catch (ATNAException e1) 
			{
			// A missing UserID is shown as a highlighted blank line rather than being left out.
			stringHtml.append("<div class='ActiveParticipant_param ActiveParticipant HighLight' "+AuditMessage.HTML_BEHAVIOR+"  onclick='getFieldRules( \"ActiveParticipant\" , \"UserID\" )'>User ID : &nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp; </div>\n");
			}
			
			
 		    //============================== Alternative User ID =========================================
			if ( getAlternativeUserID() != null && !getAlternativeUserID().trim().equals("") )
			stringHtml.append ("<div class='ActiveParticipant_param ActiveParticipant'>Alternative UserID : "+escapeHtml(getAlternativeUserID())+"</div>\n");
			
 		    //============================== User Name =========================================
			if ( getUserName() != null && !getUserName().trim().equals("") )
			stringHtml.append ("<div class='ActiveParticipant_param ActiveParticipant'>User Name : "+escapeHtml(getUserName())+"</div>\n");
			
 		    //============================== Is Requestor=========================================
			try 
			{
				stringHtml.append("<div class='ActiveParticipant_param ActiveParticipant'>User is Requestor : "+escapeHtml(isUserIsRequestor())+"</div>\n");
			} 
			catch ( ATNAException e) 
			{
				// Shows the rejected raw text kept by setUserIsRequestor(String).
				stringHtml.append("<div class='ActiveParticipant_param ActiveParticipant HighLight' "+AuditMessage.HTML_BEHAVIOR+
						" onclick='getFieldRules( \"ActiveParticipant\" , \"UserIsRequestor\" )'>User is Requestor : "+escapeHtml(getUserIsRequestorError())+"</div>\n");
			}
			
 		    //============================== Network Access PointID =========================================
			if ( getNetworkAccessPointID() != null && !getNetworkAccessPointID().trim().equals("") )
			stringHtml.append ("<div class='ActiveParticipant_param ActiveParticipant'>Network Access PointID : "+escapeHtml(getNetworkAccessPointID())+"</div>\n");
	
 		    //============================== networkAccessPointTypeCodeError =========================================
			if ( getNetworkAccessPointTypeCodeError() !=null && !getNetworkAccessPointTypeCodeError().equals("") )
			{
				stringHtml.append("<div class='ActiveParticipant_param ActiveParticipant HighLight' "+AuditMessage.HTML_BEHAVIOR+
						" onclick='getFieldRules( \"ActiveParticipant\" , \"NetworkAccessPointTypeCode\" )'>Network Access Point Code : "+escapeHtml(getNetworkAccessPointTypeCodeError())+"</div>\n");
			}
			else 
				if ( getNetworkAccessPointTypeCode() != null && !getNetworkAccessPointTypeCode().equals(""))
			{
			 // getNetworkAccessPointTypeName returns only fixed strings, so it is not escaped.
			 stringHtml.append ("<div class='ActiveParticipant_param ActiveParticipant'>Network Access Point Code : "+getNetworkAccessPointTypeName()+"("+escapeHtml(getNetworkAccessPointTypeCode())+")"+"</div>\n"); 
			}
			
						   
			stringHtml.append("</div>\n");
		return stringHtml.toString();
	}
	
	
	

//-----------------------------------------------------------
	private static String escapeHtml(String value)
	{
		// null is returned as null; string concatenation then prints "null".
		if ( value == null ) return null;
		StringBuilder sb = new StringBuilder(value.length());
		for ( int i = 0 ; i < value.length(); i++ )
		{
			char c = value.charAt(i);
			switch ( c )
			{
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// Returns the live element, so changes made through it change this object's XML.
	public Element getActiveParticipantNode() {
		return activeParticipantNode;
	}
	
	
//------------------------------------------
	/** Test if the Element is valid AcitiveParticipant Element
	 * The element must have these attributes set:
	 * + the UserID
	 * @param The element to test
	 * @return Return true if the element contents 
	 * all the required data the active participant
	 * is valid in the sense that it contains at least a 
	 * parameter
	 * Else return false, and the errors buffer is filled with the missing elements
	 * 
	 */
	static public boolean isValidElement ( Element el , StringBuffer errors )
	{
		
		// Other element names return false without adding to errors.
		if ( el.getNodeName().equals("ActiveParticipant") )
		{
			// An absent attribute reads as "", so this covers both missing and empty.
			if ( el.getAttribute("UserID").equals("") )
			{
			 errors.append("ActiveParticipant UserID is null\n"); 
			 return false;
			}
			else return true;
		}
		return false;
	}
	
//-----------------------------------------------------------
	/**
	 * Fill this object from an ActiveParticipant element and its RoleIDCode children
	 * */
	public void parse ( Element el ) throws ATNAException, SQLException 
	{
		// An empty UserID still goes through setUserID("") so that UserIDError is recorded.
		if ( !el.getAttribute("UserID").equals("") )
		{
			setUserID(el.getAttribute("UserID")) ;
		}
		else setUserID("");

		if ( el.getAttribute("UserIsRequestor") != "" )
		{
			setUserIsRequestor(el.getAttribute("UserIsRequestor"));
		}
		
		if ( el.hasAttribute("AlternativeUserID"))
		{
			setAlternativeUserID(el.getAttribute("AlternativeUserID"));
		}
		
		if ( el.hasAttribute("UserName"))
		{
			setUserName(el.getAttribute("UserName"));
		}
		
		if ( el.hasAttribute("NetworkAccessPointID"))
		{
			setNetworkAccessPointID(el.getAttribute("NetworkAccessPointID"));
		}
		
		if ( el.hasAttribute("NetworkAccessPointTypeCode"))
		{
			setNetworkAccessPointTypeCode(el.getAttribute("NetworkAccessPointTypeCode"));
		}
		
		
		NodeList list = el.getChildNodes();
		for (  int i = 0 ; i< list.getLength(); i++ )
		{
			if ( list.item(i).getNodeType() ==Node.ELEMENT_NODE )
			{
				Element childElement = (Element) list.item(i);
				   // Only RoleIDCode children are read; other elements and text nodes are skipped.
				   if ( childElement.getNodeName().equals("RoleIDCode"))
				   {
					   CodedValueType value= new CodedValueType();
					   value.parse(childElement);
					   setRoleIDCode(value);
				   }
			}
		}
	}

	/**
	 * Initialize the static field used by static statements
	 * @param database The connection to the Database
	 */
	public static void PrepareStatement (Connection database ) throws SQLException 
	{
		// Statement to be compute in  the ActiveParticipant Table
	    DebugLevel debug =DebugLevel.OFF;
		// The column order here fixes parameter indices 1..6 used in toDataBase.
		String sqlStatement= "insert into "+ DB_Active_Participant_Type+"(user_id,alternative_user_ID," +
				" user_name, user_is_requestor , " +
				" network_access_point_Id ,network_access_point_type_code )"+
				" values (?,?,?,?,?,?);";
		
			
		InsertActiveParticipantStatment = StatementFactory.getStatement(database, sqlStatement,debug);

		
		 // PostgreSQL currval returns the last value nextval gave in this session. The sequence
		 // name must match the one made in CreateTable.
		 sqlStatement="select currval('seq_"+ DB_Active_Participant_Type+"_active_participant_id') ;";
		 GetStringCurrValueStatement = StatementFactory.getStatement(database, sqlStatement,debug);
	     
		  sqlStatement= "insert into "+DB_Role_ID +"(active_participant_id," +
				"coded_value_type_id) values ( ? , ? ) ;"; 
		  InsertRoleIDStatement = StatementFactory.getStatement(database, sqlStatement,debug);  

		  
	}

	public static void PrepareDeleteStatement ( Connection database ) throws SQLException
	{
	
		// Delete Active Participant
		DebugLevel debug =DebugLevel.OFF;
		// Both deletes are keyed by the participant id and are used together by Delete.
		String sqlStatement = "DELETE FROM "+ DB_Active_Participant_Type+ " WHERE active_participant_id = ? ;";
		DeleteActiveParticipant = StatementFactory.getStatement(database, sqlStatement,debug);        
		

		sqlStatement = "DELETE FROM "+ DB_Role_ID +"  WHERE active_participant_id = ? ;" ;
		DeleteRoleId = StatementFactory.getStatement(database, sqlStatement,debug);	

	}
	
	
	public static void PrepareReadStatement ( Connection database ) throws SQLException
	{
	    DebugLevel debug =DebugLevel.OFF;
	    String sqlStatement = "SELECT user_id, alternative_user_id, user_name,user_is_requestor,network_access_point_id,network_access_point_type_code "+ 
	    " FROM "+ DB_Active_Participant_Type + " WHERE active_participant_id=? ;";
	    SelectActiveParticipantStatement = StatementFactory.getStatement(database, sqlStatement,debug);        
		

		sqlStatement = "SELECT coded_value_type_id FROM "+ DB_Role_ID +" WHERE active_participant_id = ? ;" ;
		SelectRoleIDCodeStatement = StatementFactory.getStatement(database, sqlStatement,debug);
	}
	
	public static void CreateTable( Statement st )
	{
		
		try 
		{
			// Each CREATE runs in its own try, so an object that already exists is only logged and
			// the remaining steps still run.
			st.execute("CREATE SEQUENCE seq_"+ DB_Active_Participant_Type+"_active_participant_id"+
		"    INCREMENT 1"+
		"    START 1;");
		}
		catch (SQLException e) 
		{
         ATNAReliableCollector.databaseLog.error(e.getMessage());			
		}
//    --The table active_participant---------------------- 
		 try 
		{
			st.execute( "CREATE TABLE "+ DB_Active_Participant_Type+"("+
			"    active_participant_id BIGINT DEFAULT NEXTVAL('seq_"+ DB_Active_Participant_Type + 
			"_active_participant_id') NOT NULL,"+							
			"    user_id        VARCHAR("+AuditMessage.VARCHAR_LENGTH+") NOT NULL,"+
			"    alternative_user_ID VARCHAR("+ AuditMessage.VARCHAR_LENGTH+") NULL,"+
			"    user_name      VARCHAR("+ AuditMessage.VARCHAR_LENGTH+") NULL,"+
			"    user_is_requestor VARCHAR(15) DEFAULT 'true' NULL,"+							// boolean attribute
			"    network_access_point_Id VARCHAR( "+AuditMessage.VARCHAR_LENGTH+" ) NULL,"+
			"    network_access_point_type_code varchar(15) NULL,"+	// text, to keep invalid values ( valid values are 1 , 2 , 3 )
			"CONSTRAINT pk_"+ DB_Active_Participant_Type+" PRIMARY KEY (active_participant_id)"+
			");");
			
			}
		catch (SQLException e) 
		{
         ATNAReliableCollector.databaseLog.error(e.getMessage());			
		}
		
//		--The table Role ID-----------
		try {
			// The composite key stops the same coded value being linked twice to one participant.
			// Deleting a participant cascades to its rows here, while a linked coded value cannot
			// be deleted.
			st.execute("CREATE TABLE "+DB_Role_ID+" ("+
			"    active_participant_id BIGINT NOT NULL,"+
			"    coded_value_type_id BIGINT NOT NULL,"+
			"CONSTRAINT pk_"+DB_Role_ID+" PRIMARY KEY (active_participant_id,coded_value_type_id),"+
			"CONSTRAINT fk_"+DB_Role_ID+" FOREIGN KEY (active_participant_id)"+
			"    REFERENCES "+DB_Active_Participant_Type+" (active_participant_id)"+
			"    MATCH FULL"+
			"    ON DELETE CASCADE"+
			"    ON UPDATE CASCADE,"+
			"CONSTRAINT fk_"+DB_Role_ID+"2 FOREIGN KEY (coded_value_type_id)"+
			"    REFERENCES "+CodedValueType.DB_Coded_Value_Type +" (coded_value_type_id)"+
			"    MATCH FULL"+
			"    ON DELETE NO ACTION"+
			"    ON UPDATE CASCADE);");
		} catch (SQLException e) {
         ATNAReliableCollector.databaseLog.error(e.getMessage());
		}

		try {
			// Both grants share one try, so if the first fails the second is skipped.
			st.execute("GRANT ALL ON "+DB_Active_Participant_Type+" TO GROUP public;");
			st.execute("GRANT ALL ON "+DB_Role_ID+ " TO GROUP public;");
		} catch (SQLException e) {
         ATNAReliableCollector.databaseLog.error(e.getMessage());
		}
	}

	public static void Delete(int elementID) throws ATNAException, SQLException
	{
		// Every static statement stays null until the matching Prepare method has run on a
		// connection.
		SelectRoleIDCodeStatement.setInt(1, elementID);
	    ResultSet result = SelectRoleIDCodeStatement.executeQuery();
	    messageLog.debug(SelectRoleIDCodeStatement.toString());
	    Vector<Integer> v= new Vector<Integer>();
	    
	    // Coded value ids are collected before the participant is deleted, because the cascade
	    // removes the link rows that hold them.
	    while ( result.next())
	    {
	    	v.add(result.getInt(1));
	    }
	    
	    // Deleting the participant cascades to its role_id_code rows, so the following delete
	    // finds them already gone.
	    DeleteActiveParticipant.setInt(1, elementID);
		DeleteActiveParticipant.execute();
		
		DeleteRoleId.setInt(1, elementID);
		DeleteRoleId.execute();
		messageLog.debug(DeleteRoleId.toString());
		// Coded values are removed last, because fk_role_id_code2 forbids deleting one while a
		// link row still refers to it.
		for ( int element = 0 ; element < v.size(); element++ ) CodedValueType.Delete(v.elementAt(element));
	}

	/**
	 * Insert the current object in the database 
	 * 
	 * Fill the database value necessary
	 * @param returnErrorValue Object used as a return value.
	 * This object having an integer type.
	 * When the value is set to 1, it means that there is some missing data.
	 * The missing data is assume to be present 
	 * @return The number of the active participant inserted into the database	 
	 */
	public int toDataBase(MyInteger returnErrorValue ) throws SQLException 
	{
		
		try 
		{
			String userID = getUserID();
			// A value longer than VARCHAR_LENGTH is cut to its first VARCHAR_LENGTH characters
			// before binding.
			InsertActiveParticipantStatment.setString(1, userID.length() > AuditMessage.VARCHAR_LENGTH ? userID.substring( 0 ,  AuditMessage.VARCHAR_LENGTH ) : userID);
		}
		catch (ATNAException e) {
			// user_id is NOT NULL, so a missing ID is stored as "" and the error flag is raised.
			returnErrorValue.setValue(1);
			InsertActiveParticipantStatment.setString(1, "");
		}
 
		// DOM returns "" for an absent attribute, so these strings are never null and absent
		// values are stored as "" rather than SQL NULL.
		String alternativeUserID =getAlternativeUserID();
		InsertActiveParticipantStatment.setString(2,  alternativeUserID.length()  > AuditMessage.VARCHAR_LENGTH ? alternativeUserID.substring(0, AuditMessage.VARCHAR_LENGTH): alternativeUserID);
		String userName = getUserName();
		
		InsertActiveParticipantStatment.setString(3, userName.length()  > AuditMessage.VARCHAR_LENGTH ? userName.substring(0, AuditMessage.VARCHAR_LENGTH ) : userName );

		String userIsRequestor ;
		try {
			userIsRequestor = isUserIsRequestor();
			InsertActiveParticipantStatment.setString(4,userIsRequestor.length() > AuditMessage.VARCHAR_LENGTH ? userIsRequestor.substring(0,  AuditMessage.VARCHAR_LENGTH) : userIsRequestor);
		} catch (ATNAException e) {
			returnErrorValue.setValue(1);
			// The rejected raw text is stored instead of a boolean, cut to the 15 characters of
			// its varchar(15) column.
			userIsRequestor = getUserIsRequestorError();
			InsertActiveParticipantStatment.setString(4,userIsRequestor.length() > 15 ? userIsRequestor.substring(0, 15) : userIsRequestor);
		}
		
		
		String networkAccessPointID =getNetworkAccessPointID();
		InsertActiveParticipantStatment.setString(5,networkAccessPointID.length() > AuditMessage.VARCHAR_LENGTH ? networkAccessPointID.substring(0,  AuditMessage.VARCHAR_LENGTH) : networkAccessPointID);
		
		String networkAccessPointTypeCode ;
		// A rejected type code is stored in place of a valid one and raises the error flag.
		if ( getNetworkAccessPointTypeCodeError() != null )
		{
			networkAccessPointTypeCode =getNetworkAccessPointTypeCodeError();
			returnErrorValue.setValue(1);
		}
		else 
			if ( getNetworkAccessPointTypeCode()  != null)
			{
				networkAccessPointTypeCode = getNetworkAccessPointTypeCode();
			}
		else
			networkAccessPointTypeCode = "";
		
		InsertActiveParticipantStatment.setString(6,networkAccessPointTypeCode.length()  > 15 ? networkAccessPointTypeCode.substring( 0 ,  15 ) : networkAccessPointTypeCode);
	
		// The insert must run before currval on the same connection. Otherwise currval does not
		// refer to this row's id.
		InsertActiveParticipantStatment.execute();
		
       // get the value of last active_participant_id ( ie the one just updated)
		ResultSet resultActiveParticipant = GetStringCurrValueStatement.executeQuery();
		resultActiveParticipant.next();
		// This id is the key for the link rows below and is what the method returns.
		int resultActiveParticipantInt= resultActiveParticipant.getInt(1);
		
		// ---- ------ Role ID ---------
		for ( int i = 0 ; (roleIDCode != null) && i<roleIDCode.size(); i++)
		{
			CodedValueType value = roleIDCode.get(i);
			MyInteger returnErrorValueActive = new MyInteger(0);
			// Each coded value is inserted first to obtain its id for the link row. Its error flag
			// can only raise the caller's flag to 1, never clear it.
			int result =  value.toDatabase(returnErrorValueActive);
			if ( returnErrorValueActive.getValue() == 1 )
					returnErrorValue.setValue(1);
			InsertRoleIDStatement.setInt(1, resultActiveParticipantInt);
			InsertRoleIDStatement.setInt(2, result);
			InsertRoleIDStatement.execute() ;
		} 
	return resultActiveParticipantInt;
	}

	
	public void readFromDatabase( int activeParticipantNumber ) throws SQLException, ParserConfigurationException, FactoryConfigurationError 
	{
		// Reads the row for this id. PrepareReadStatement must have been called first.
		SelectActiveParticipantStatement.setInt(1, activeParticipantNumber);
		ResultSet res = SelectActiveParticipantStatement.executeQuery();
				
		res.next();
		Vector<Integer> v=CodedValueType.GetCodeValueIDs(activeParticipantNumber,SelectRoleIDCodeStatement );
		for ( int i = 0 ; v!=null && i<v.size();i++)
		{
			CodedValueType activeParticipantRoleID = new CodedValueType();
			activeParticipantRoleID.readFromDatabase(v.elementAt(i));
			setRoleIDCode(activeParticipantRoleID);
		}
		
		// The setters ignore null or empty text, so NULL columns leave attributes absent. An empty
		// user_id marks UserIDError.
		setUserID(res.getString("user_id"));
		setAlternativeUserID(res.getString("alternative_user_id"));
		
		setUserName(res.getString("user_name"));
		setUserIsRequestor( res.getString("user_is_requestor"));
		setNetworkAccessPointID(res.getString("network_access_point_id") );
		// A stored numeric code outside 1..3 goes back into NetworkAccessPointTypeCodeError
		// through the String setter.
		setNetworkAccessPointTypeCode(res.getString("network_access_point_type_code")); 
	}
	
	
	
	public static void Vacuum( Statement st )
	{
		try
		{
			// PostgreSQL refuses VACUUM inside a transaction block, so st must be in autocommit
			// mode.
			st.execute("VACUUM FULL "+DB_Active_Participant_Type+" ; ");
			st.execute("VACUUM FULL "+DB_Role_ID+" ; ");
			
		}catch ( SQLException sqle )
		{
			sqle.printStackTrace();
		}
	}

	/**Return the HTML string containing the rule for a given field
	 *@param field The field of the value to return the rule of 
	 *@return The String containing the HTML  rule
	 * */
	public static String GetFieldRule(String field)
	{
		// field must be non-null; an unknown name returns "".
		if ( field.equals("UserID"))
		{
			return "<h3 class='titleRule'>UserID </h3>"
			+"<p class='pRule'> UserID MUST NOT be null</p>";	
		}
		else if ( field.equals("UserIsRequestor"))
		{
			return "<h3 class='titleRule'>UserIsRequestor </h3>"
			+"<p class='pRule'> UserIsRequestor MUST NOT be null and MUST be a <br />" +
					"xs:boolean data type ( true or false ) </br></p>";
		}
		else if ( field.equals("NetworkAccessPointTypeCode"))
		{
			
			return "<h3 class='titleRule'> NetworkAccessPointTypeCode</h3>" +
			 		"<p   class='pRule'>Values possible :</p>" +
			 		"<ul class='ulRule'>" +
			 		"<li class='liRule'> 1 for "+GetNetworkAccessPointTypeName(1)+"</li>" +
			 		"<li class='liRule'> 2 for "+GetNetworkAccessPointTypeName(2)+"</li>" +
 		 			"<li class='liRule'> 3 for "+GetNetworkAccessPointTypeName(3)+"</li>" +
			 		"</ul>";
		}
		else
			return "";
	}
}
