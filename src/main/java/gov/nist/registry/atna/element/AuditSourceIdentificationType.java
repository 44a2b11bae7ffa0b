/*
 * Models the AuditSourceIdentification part of an audit message, keeping its data in a DOM element
 * built in its own Document plus a list of coded type codes. Data comes in through the setters,
 * through parse from an existing element, or through readFromDatabase. It goes out as XML via
 * toXml, as an HTML fragment via toHtml, or as table rows via toDatabase. The static
 * PreparedStatement fields are shared by every instance and stay null until PrepareStatement,
 * PrepareReadStatement and PrepareDeleteStatement have run on a connection, so those calls must
 * come before toDatabase, readFromDatabase or Delete. A blank AuditSourceID is not rejected: it is
 * recorded as an AuditSourceIDError attribute, so rendering and storage still proceed and flag it.
 */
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
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@XmlType(name = "AuditSourceIdentificationType", propOrder = { "auditSourceTypeCode" })
public class AuditSourceIdentificationType {

	// Used by Delete to write each executed delete statement at debug level.
	public static Log messageLog = LogFactory.getLog(AuditSourceIdentificationType.class);

	// Table names spliced into every SQL string below; the first also forms the sequence name used
	// by CreateTable and by the currval query.
	public static String DB_Audit_Source_Identification_Type = "audit_source_identification";
	public static String DB_Audit_Source_TypeCode = "audit_source_type_code";

	// One set of statements per class, so every instance runs its SQL on the connection given to
	// the most recent Prepare call.
	public static PreparedStatement 
	AuditSourceIdentificationTypeStatement, AuditSourceTypeCodeStatement, 
	StringCurrValueStatement,
	SelectAuditSourceIdStatement,SelectAuditSourceTypeStatement,
	DeleteAuditSourceIdentificationStatement, DeleteAuditSourceTypeCodeStatement
	;

	// Holds AuditSourceID, AuditEnterpriseSiteID and AuditSourceIDError as attributes and one
	// AuditSourceTypeCode child per added code; toXml serializes exactly this element.
	private Element auditSourceIdentificationNode;

	// Kept in step with the AuditSourceTypeCode children of the node; toHtml and toDatabase read
	// this list, while toXml reads the node.
	@XmlElement(name= "AuditSourceTypeCode")
	protected List<CodedValueType> auditSourceTypeCode;

	private Document doc;

	// Each instance owns a fresh Document, so by DOM rules its node must be imported or adopted
	// before it is appended into another document.
	public AuditSourceIdentificationType() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = factory.newDocumentBuilder();
		doc = docBuilder.newDocument();
		auditSourceIdentificationNode = doc.createElement("AuditSourceIdentification");
	}

	// Passing null or a blank ID here sets the AuditSourceIDError marker instead of AuditSourceID.
	public AuditSourceIdentificationType(String auditSourceID) throws ParserConfigurationException, FactoryConfigurationError {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = factory.newDocumentBuilder();
		doc = docBuilder.newDocument();
		auditSourceIdentificationNode = doc.createElement("AuditSourceIdentification");
		setAuditSourceID(auditSourceID);
	}

	//Gets the live list of audit source type codes, creating it when needed.
	private List<CodedValueType> getAuditSourceTypeCode() {
		// toHtml and toDatabase read the field directly and test it for null, because they do not
		// go through this getter.
		if (auditSourceTypeCode == null) {
			auditSourceTypeCode = new ArrayList<CodedValueType>();
		}
		return auditSourceTypeCode;
	}

	//Adds a type code to the list and to the XML node.
	public void setAuditSourceTypeCode(CodedValueType value) {    	
		// A null value is ignored; otherwise it goes into both the list and the node, so the two
		// stay in step.
		if(value !=null){   		
			this.getAuditSourceTypeCode().add(value);

			Element auditSourceIdTypeCodeElt = doc.createElement("AuditSourceTypeCode");
			// If getCode throws, the element is still added, with an empty code attribute.
			try{
				auditSourceIdTypeCodeElt.setAttribute("code", value.getCode());
			}catch (ATNAException e){
				auditSourceIdTypeCodeElt.setAttribute("code", "");
			}

			// Optional attributes are written only when non-empty; a codeSystem of "" gives no
			// attribute, but " " is written, since nothing is trimmed here.
			if(value.getCodeSystem() !=null && !value.getCodeSystem().equals(""))
				auditSourceIdTypeCodeElt.setAttribute("codeSystem", value.getCodeSystem());

			if(value.getCodeSystemName()!=null && !value.getCodeSystemName().equals(""))
				auditSourceIdTypeCodeElt.setAttribute("codeSystemName", value.getCodeSystemName());

			if(value.getDisplayName()!=null && !value.getDisplayName().equals(""))
				auditSourceIdTypeCodeElt.setAttribute("displayName", value.getDisplayName());

			auditSourceIdentificationNode.appendChild(auditSourceIdTypeCodeElt);

		}
	}

	//Gets the value of the auditEnterpriseSiteID property.
	public String getAuditEnterpriseSiteID() {
		// By DOM rules, this returns "" rather than null when the attribute was never set.
		return auditSourceIdentificationNode.getAttribute("AuditEnterpriseSiteID");
	}

	public void setAuditEnterpriseSiteID(String value) {
		// A null or empty value leaves any earlier site ID in place.
		if(value !=null && !value.equals(""))
			auditSourceIdentificationNode.setAttribute("AuditEnterpriseSiteID", value);
	}

	//Gets the value of the auditSourceID property.
	public String getAuditSourceID() throws ATNAException {
		String auditSourceID =null;
		// A missing attribute and a whitespace-only one are treated alike: for example, "  " trims
		// to "" and makes the method throw.
		if(!auditSourceIdentificationNode.hasAttribute("AuditSourceID")){
			auditSourceID = null;
		}else{
			auditSourceID=auditSourceIdentificationNode.getAttribute("AuditSourceID");
		}
		if(auditSourceID==null || auditSourceID.trim().equals(""))
		{
			throw new ATNAException("AuditSourceID is null", this);
		}
		return auditSourceID;
	}

	// setAuditSourceID sets this marker to "", so the attribute's presence, not its text, records
	// the error.
	public String getAuditSourceIDError()  {
		return auditSourceIdentificationNode.getAttribute("AuditSourceIDError");
	}

	//Sets the value of the auditSourceID property; an empty value marks an error instead.
	public void setAuditSourceID(String value) {
		// The blank test trims, but a valid value is stored untrimmed, so " id " is kept with its
		// spaces.
		if(value !=null && !value.trim().equals(""))
			auditSourceIdentificationNode.setAttribute("AuditSourceID", value);
		else{
			auditSourceIdentificationNode.setAttribute("AuditSourceIDError", "");
		}
	}

	public String toXml() {
		// Serializes the node together with its AuditSourceTypeCode children.
		return SyslogUtil.XMLElementToString(auditSourceIdentificationNode);
	}

	// Escapes the five HTML-special characters, so "a<b" becomes "a&lt;b". A null input returns
	// null, which StringBuffer.append then writes as the text "null".
	private static String escapeHtml(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// Emits the type codes first, then the site ID, then the source ID. Failing fields get the
	// HighLight class, AuditMessage.HTML_BEHAVIOR and an onclick getFieldRules call whose field
	// names match what GetFieldRule answers. The number only labels the title.
	public String toHtml(int auditSourcenumber ) {

		StringBuffer stringHtml   = new StringBuffer();
		stringHtml.append("<div class='DivAuditSourceIdentification'>\n<div class='Title AuditSourceIdentification'").append(
		">AuditSource Identification ").append(auditSourcenumber).append(":</div>\n");

		for (int i = 0; auditSourceTypeCode != null && i < auditSourceTypeCode.size(); i++) {
			CodedValueType value = auditSourceTypeCode.get(i);
			if (value != null) {
				String code = null;
				// When getCode throws, code is still null, so the catch block shows it as an empty
				// highlighted entry.
				try {
					code = value.getCode();
				
				stringHtml.append("<div class='AuditSourceIdentification_param AuditSourceIdentification AuditSourceTypeCode'")
				.append(">Audit Source ID Code : ").append(escapeHtml(code))
				.append("</div>\n");
				} catch( ATNAException atnaE){
					if (code == null) code = "";
					stringHtml.append("<div class='AuditSourceIdentification_param AuditSourceIdentification AuditSourceTypeCode HighLight'  ").append(AuditMessage.HTML_BEHAVIOR)
					.append(" onclick='getFieldRules( \"CodedValue\" , \"code\");'>Audit Source ID Code : ").append(escapeHtml(code))
					.append("</div>\n");

				}
				// These lines appear only when the value is non-blank after trimming, so a
				// codeSystem of " " gets an XML attribute but no HTML line.
				if (value.getCodeSystem() != null && !value.getCodeSystem().trim().equals("")) {
					stringHtml.append("<div class='AuditSourceIdentification_param AuditSourceIdentification AuditSourceTypeCode'")
					.append(">Code System :").append(escapeHtml(value.getCodeSystem())).append("</div>\n");
				}
				if (value.getCodeSystemName() != null && !value.getCodeSystemName().trim().equals("")) {
					stringHtml.append("<div class='AuditSourceIdentification_param AuditSourceIdentification AuditSourceTypeCode'")
					.append(">Code System Name:").append(escapeHtml(value.getCodeSystemName())).append("</div>\n");
				}
				if (value.getDisplayName() != null && !value.getDisplayName().trim()
						.equals("")) {
					stringHtml.append("<div class='AuditSourceIdentification_param AuditSourceIdentification AuditSourceTypeCode'")
					.append(">Code Display Name:").append(escapeHtml(value.getDisplayName())).append("</div>\n");
				}
				// Original text is shown here although setAuditSourceTypeCode never writes it into
				// the XML element.
				if (value.getOriginalText() != null && !value.getOriginalText().trim().equals("")) {
					stringHtml.append("<div class='AuditSourceIdentification_param AuditSourceIdentification AuditSourceTypeCode'")
					.append(">Original Text:").append(escapeHtml(value.getOriginalText())).append("</div>\n");
				}
			}
		}

		String siteId = getAuditEnterpriseSiteID();
		if (siteId != null && !siteId.trim().equals("")) {
			stringHtml.append("<div class='AuditSourceIdentification_param AuditSourceIdentification'").append(
			">AuditEntreprise SiteID : ").append(escapeHtml(siteId)).append("</div>\n");
		}

		// getAuditSourceID throws for a missing or blank ID; the catch renders the highlighted
		// line from the error marker instead.
		try {
			stringHtml.append("<div class='AuditSourceIdentification_param AuditSourceIdentification'").append(
			">AuditSource ID : ").append(escapeHtml(getAuditSourceID())).append("</div>\n");
		}catch (ATNAException e) {
		
			stringHtml.append("<div class='AuditSourceIdentification_param AuditSourceIdentification HighLight'  ").append(AuditMessage.HTML_BEHAVIOR)		
			.append("  onclick='getFieldRules( \"AuditSourceIdentification\" , \"AuditSourceID\" )' >AuditSource ID : ").append(escapeHtml(getAuditSourceIDError()))
			.append("</div>\n");
		}
		stringHtml.append("</div>\n");
		return stringHtml.toString();
	}

	public Element getAuditSourceIdentificationNode(){
		return auditSourceIdentificationNode;
	}

	// Returns true only for an element named AuditSourceIdentification whose AuditSourceID is
	// non-empty; whitespace-only passes here, unlike getAuditSourceID. Any other name returns
	// false without adding a message.
	public static boolean isValidElement( Element e, StringBuffer errors){
		if( e.getNodeName().equals("AuditSourceIdentification")){
			if (e.getAttribute("AuditSourceID").equals("")){
				errors.append("AuditSourceIdentification ");
				errors.append("AuditSourceID is null\n");
			}
			else
				return true;
		}
		return false;
	}

	// An absent AuditSourceID reads as "", which sets the error marker. Child elements other than
	// AuditSourceTypeCode are skipped.
	public void parse(Element e,StringBuffer error) {
		setAuditSourceID(e.getAttribute("AuditSourceID"));
		if(!e.getAttribute("AuditEnterpriseSiteID").equals(""))
			setAuditEnterpriseSiteID(e.getAttribute("AuditEnterpriseSiteID"));

		CodedValueType codedValueType;
		NodeList nl=e.getChildNodes();
		for(int i=0;i<nl.getLength();i++){
			// getChildNodes also returns text nodes such as whitespace between tags, so only
			// element nodes are cast and examined.
			if(nl.item(i).getNodeType()==Node.ELEMENT_NODE){
				Element el=(Element)nl.item(i);
				if (el.getNodeName().equals("AuditSourceTypeCode")){
					codedValueType=new CodedValueType();
					codedValueType.parse(el);
					setAuditSourceTypeCode(codedValueType);
				}
			}
		}
	}

	// The currval query returns the value this session's last nextval produced for the sequence.
	// It is only meaningful right after the insert has run on the same connection and filled the
	// default key.
	public static void PrepareStatement(Connection database)
	throws SQLException {
	
		DebugLevel debug = DebugLevel.OFF;

		String SQLStatement = 
			"insert into " + DB_Audit_Source_Identification_Type + 
			"(audit_entreprise_site_id,audit_source_id) "+ " values (?,?);";

		AuditSourceIdentificationTypeStatement = StatementFactory.getStatement(database, SQLStatement, debug);

		SQLStatement = 
			"insert into " + DB_Audit_Source_TypeCode +
			"(audit_source_identification,coded_value_type_id)" + " values ( ? , ? ) ;";

		AuditSourceTypeCodeStatement = StatementFactory.getStatement(database, SQLStatement, debug);
		
		 SQLStatement = 
	        	"select currval('seq_" + DB_Audit_Source_Identification_Type	+ "_audit_source_identification') ;"; 
	            StringCurrValueStatement= 
	        	StatementFactory.getStatement(database, SQLStatement, debug);
	}

	// Delete also uses SelectAuditSourceTypeStatement, so this must be called before Delete as
	// well as before readFromDatabase.
	public static void PrepareReadStatement(Connection database)
	throws SQLException {
		DebugLevel debug = DebugLevel.OFF;

		String SQLStatement = 
			"SELECT audit_entreprise_site_id, audit_source_id FROM "+
			 DB_Audit_Source_Identification_Type + " WHERE audit_source_identification=?;";

		SelectAuditSourceIdStatement = StatementFactory.getStatement(database, SQLStatement, debug);

		SQLStatement = 
			"SELECT coded_value_type_id FROM "+ DB_Audit_Source_TypeCode +
			" WHERE audit_source_identification=?;";

		SelectAuditSourceTypeStatement = StatementFactory.getStatement(database, SQLStatement, debug);

	}
	
	// Both deletes are keyed by the generated audit_source_identification value.
	public static void PrepareDeleteStatement(Connection database)
	throws SQLException {
		DebugLevel debug = DebugLevel.OFF;

		String SQLStatement = 
			"DELETE FROM "+
			 DB_Audit_Source_Identification_Type + " WHERE audit_source_identification = ? ;";

		DeleteAuditSourceIdentificationStatement = StatementFactory.getStatement(database, SQLStatement, debug);

		SQLStatement = 
			"DELETE FROM "+ DB_Audit_Source_TypeCode +
			 "  WHERE audit_source_identification = ? ;";

		DeleteAuditSourceTypeCodeStatement = StatementFactory.getStatement(database, SQLStatement, debug);

	}

	// Each step is in its own try, so a failure such as an already existing object is logged and
	// the next step still runs. The order matters: the sequence before the table default that
	// calls it, the identification table before the link table that references it, and
	// CodedValueType's table must already exist for the second foreign key.
	public static void CreateTable(Statement st) throws SQLException {
		try {
			st.execute("CREATE SEQUENCE seq_" + DB_Audit_Source_Identification_Type
					+ "_audit_source_identification" + " INCREMENT 1" + " START 1;");
		} catch (SQLException e) {
			ATNAReliableCollector.databaseLog.error(e.getMessage());
		}
		try {
			st.execute("CREATE TABLE " + DB_Audit_Source_Identification_Type + "("
					+ "audit_source_identification BIGINT DEFAULT NEXTVAL('seq_"
					+ DB_Audit_Source_Identification_Type + "_audit_source_identification') NOT NULL,"
					+ "audit_entreprise_site_id VARCHAR("+AuditMessage.VARCHAR_LENGTH+") NULL,"
					+ "audit_source_id VARCHAR("+AuditMessage.VARCHAR_LENGTH+") NOT NULL,"

					+ "CONSTRAINT pk_" + DB_Audit_Source_Identification_Type
					+ " PRIMARY KEY (audit_source_identification));");
		} catch (SQLException e) {
			ATNAReliableCollector.databaseLog.error(e.getMessage());
		}
		try {
			st.execute("CREATE TABLE " + DB_Audit_Source_TypeCode + "("
					+ "audit_source_identification BIGINT NOT NULL,"
					+ "coded_value_type_id BIGINT NOT NULL,"

					+ "CONSTRAINT pk_" + DB_Audit_Source_TypeCode
					+ " PRIMARY KEY (audit_source_identification,coded_value_type_id),"

					+ "CONSTRAINT fk_audit_source_type_code FOREIGN KEY (audit_source_identification)"
					+ " REFERENCES " + DB_Audit_Source_Identification_Type + " (audit_source_identification)"
					+ " MATCH FULL" + " ON DELETE CASCADE" + " ON UPDATE CASCADE," 

					+ "CONSTRAINT fk_" + DB_Audit_Source_Identification_Type + "2"
					+ " FOREIGN KEY (coded_value_type_id)"
					+ " REFERENCES " + CodedValueType.DB_Coded_Value_Type + 
					"(coded_value_type_id)"+ " MATCH FULL"
					+ " ON DELETE NO ACTION" + " ON UPDATE CASCADE);" );

		} catch (SQLException e) {
			ATNAReliableCollector.databaseLog.error(e.getMessage());
		}

		try {
			st.execute("GRANT ALL ON " + DB_Audit_Source_Identification_Type + " TO GROUP public;");
			st.execute("GRANT ALL ON " + DB_Audit_Source_TypeCode + " TO GROUP public;");
		} catch (SQLException e) {
			ATNAReliableCollector.databaseLog.error(e.getMessage());
		}
	}
	
	// Returns the generated key of the inserted row. returnErrorValue is set to 1 when the source
	// ID is blank or any coded value reports an error; otherwise it keeps the value it came with.
	public int toDatabase(MyInteger returnErrorValue)  throws ATNAException{
		
		try {
			String siteId = getAuditEnterpriseSiteID();
			if (siteId != null && !siteId.equals("")) {
				// A site ID longer than VARCHAR_LENGTH is cut to VARCHAR_LENGTH characters. With a
				// length of 100, a 150-character value is stored as 100 characters.
				AuditSourceIdentificationTypeStatement.setString(1,
						siteId.length()> AuditMessage.VARCHAR_LENGTH ?siteId.substring(0,AuditMessage.VARCHAR_LENGTH) :siteId);
			}else{
				// With no site ID, an empty string is stored rather than SQL NULL.
				AuditSourceIdentificationTypeStatement.setString(1, "");
			}
			
			try{		
				String asi = getAuditSourceID();
				AuditSourceIdentificationTypeStatement.setString(2, asi.length()>AuditMessage.VARCHAR_LENGTH?asi.substring(0,AuditMessage.VARCHAR_LENGTH):asi);
			}catch(ATNAException e){
				returnErrorValue.setValue(1);
				AuditSourceIdentificationTypeStatement.setString(2, getAuditSourceIDError());
			}
			
			AuditSourceIdentificationTypeStatement.execute();
			
			// Must follow the insert on the same connection; currval then yields the key the
			// insert just took from the sequence.
			ResultSet  currentValueAuditSource = StringCurrValueStatement.executeQuery();
			currentValueAuditSource.next();
			int currentValueInt = currentValueAuditSource.getInt(1);
			
			
			// Each code is stored first to obtain its coded_value_type_id, and then a link row
			// pairs that ID with this row's key.
			for (int i = 0; auditSourceTypeCode != null && i < auditSourceTypeCode.size(); i++) {
				CodedValueType value = auditSourceTypeCode.get(i);
				MyInteger returnErrorValueAudit = new MyInteger(0);

				int currentValueA = value.toDatabase(returnErrorValueAudit);

				// A fresh flag per code lets any single failing code mark the whole element as
				// erroneous.
				if(returnErrorValueAudit.getValue()==1)returnErrorValue.setValue(1);

				AuditSourceTypeCodeStatement.setInt(1,currentValueInt );		
				AuditSourceTypeCodeStatement.setInt(2,currentValueA );

				AuditSourceTypeCodeStatement.execute();
			}
			return currentValueInt;

		} catch (SQLException e) {
			// Any SQL failure is wrapped, so callers see only ATNAException.
			throw new ATNAException("SQLException:" + e.getMessage(), this);
		}
	}

	// The linked code IDs are read first because deleting the identification row cascades to the
	// link rows. The coded values are removed last because the link table's foreign key to them is
	// ON DELETE NO ACTION, which blocks deletion while link rows remain.
	public static void Delete(int elementID) throws ATNAException, SQLException{
		SelectAuditSourceTypeStatement.setInt(1, elementID);
		ResultSet result= SelectAuditSourceTypeStatement.executeQuery();
		Vector<Integer> v=new Vector<Integer>();
		while(result.next()){
			v.add(result.getInt(1));
			
		}

		DeleteAuditSourceIdentificationStatement.setInt(1, elementID);
		DeleteAuditSourceIdentificationStatement.execute();

		messageLog.debug(DeleteAuditSourceIdentificationStatement.toString());
		
		DeleteAuditSourceTypeCodeStatement.setInt(1, elementID);
		DeleteAuditSourceTypeCodeStatement.execute();
		
		messageLog.debug(DeleteAuditSourceTypeCodeStatement.toString());
		
		for(int i=0;i<v.size();i++){

			CodedValueType.Delete( v.elementAt(i));	
		}
	}
	
	// Assumes the row exists: if next() finds none, getString throws SQLException. Codes are
	// appended to any already present, so the method is meant for a fresh instance.
	public void readFromDatabase(int auditSourceNumber) throws SQLException, ParserConfigurationException, FactoryConfigurationError{
		SelectAuditSourceIdStatement.setInt(1, auditSourceNumber);
		ResultSet res = SelectAuditSourceIdStatement.executeQuery();
		res.next();

		// Collects the coded value IDs linked to this row through the prepared select.
		Vector<Integer> v=CodedValueType.GetCodeValueIDs( auditSourceNumber ,SelectAuditSourceTypeStatement);
		for(int i=0;v!=null && i<v.size();i++){
			CodedValueType auditSourceCodeValue=new CodedValueType();

			auditSourceCodeValue.readFromDatabase(v.elementAt(i));
			setAuditSourceTypeCode(auditSourceCodeValue);
		}	
		setAuditEnterpriseSiteID(res.getString("audit_entreprise_site_id"));
		// A stored "" goes back through setAuditSourceID, so the error marker is set again.
		setAuditSourceID(res.getString("audit_source_id"));
	}

	// VACUUM FULL is a PostgreSQL command that cannot run inside a transaction block; failures are
	// printed, not thrown.
	public static void Vacuum(Statement st) {
		try {
			st.execute("VACUUM FULL "+ DB_Audit_Source_Identification_Type +" ; " );
			st.execute("VACUUM FULL "+ DB_Audit_Source_TypeCode +" ; " );
		} catch (SQLException e){
			e.printStackTrace();
		}
	}
	// Supplies the rule text for the getFieldRules lookup that toHtml attaches to a highlighted
	// AuditSourceID; any other field name yields "".
	public static String GetFieldRule(String field) {
		if(field.equals("AuditSourceID"))
			return "<h3 class='titleRule'>AuditSourceID </h3><p class='pRule'>" +
			" AuditSourceID MUST NOT be null</p>";

		return "";
	}

}
