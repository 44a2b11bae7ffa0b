package gov.nist.registry.atna.element;

import com.javaunderground.jdbc.DebugLevel;
import com.javaunderground.jdbc.StatementFactory;

import gov.nist.registry.atna.ATNAException;
import gov.nist.registry.atna.messages.AuditMessage;
import gov.nist.registry.atna.servers.ATNAReliableCollector;
import gov.nist.registry.syslog.util.MyInteger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.xml.bind.annotation.XmlType;

import org.w3c.dom.Element;

/**
 * A coded value of an audit message (a role ID code, an audit source type code): code,
 * codeSystem, codeSystemName, displayName and originalText.
 */
@XmlType(name = "CodedValueType")
public class CodedValueType {

	/** Name of the table CodedValueType in the database */
	public static String DB_Coded_Value_Type = "coded_value_type";

	// These statements are static and shared by all instances. PrepareStatement must run before
	// toDatabase, PrepareReadStatement before readFromDatabase and PrepareDeleteStatement before
	// Delete.
	public static PreparedStatement InsertCodedValueStatement, CurrValueStatement,
			SelectCodedValueStatement, DeleteCodedValueStatement;

	private String code;
	private String codeSystem;
	private String codeSystemName;
	private String displayName;
	private String originalText;

	/**
	 * Reads the attributes of a coded value element; a missing one reads as "".
	 */
	public void parse(Element el) {
		code = el.getAttribute("code");
		codeSystem = el.getAttribute("codeSystem");
		codeSystemName = el.getAttribute("codeSystemName");
		displayName = el.getAttribute("displayName");
		originalText = el.getAttribute("originalText");
	}

	// A missing or empty code is an error.
	public String getCode() throws ATNAException {
		if (code == null || code.trim().equals(""))
			throw new ATNAException("CodedValueType code is null", this);
		return code;
	}

	public String getCodeSystem() {
		return codeSystem;
	}

	public String getCodeSystemName() {
		return codeSystemName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getOriginalText() {
		return originalText;
	}

	public static void PrepareStatement(Connection database) throws SQLException {
		DebugLevel debug = DebugLevel.OFF;
		String sqlStatement = "insert into " + DB_Coded_Value_Type
				+ "(code, code_system, code_system_name, display_name, original_text) values (?,?,?,?,?);";
		InsertCodedValueStatement = StatementFactory.getStatement(database, sqlStatement, debug);

		sqlStatement = "select currval('seq_" + DB_Coded_Value_Type + "_coded_value_type_id') ;";
		CurrValueStatement = StatementFactory.getStatement(database, sqlStatement, debug);
	}

	public static void PrepareReadStatement(Connection database) throws SQLException {
		String sqlStatement = "SELECT code, code_system, code_system_name, display_name, original_text FROM "
				+ DB_Coded_Value_Type + " WHERE coded_value_type_id=? ;";
		SelectCodedValueStatement = StatementFactory.getStatement(database, sqlStatement, DebugLevel.OFF);
	}

	public static void PrepareDeleteStatement(Connection database) throws SQLException {
		String sqlStatement = "DELETE FROM " + DB_Coded_Value_Type + " WHERE coded_value_type_id = ? ;";
		DeleteCodedValueStatement = StatementFactory.getStatement(database, sqlStatement, DebugLevel.OFF);
	}

	// Each step has its own try, so an existing sequence or table is only logged.
	public static void CreateTable(Statement st) {
		try {
			st.execute("CREATE SEQUENCE seq_" + DB_Coded_Value_Type + "_coded_value_type_id INCREMENT 1 START 1;");
		} catch (SQLException e) {
			ATNAReliableCollector.databaseLog.error(e.getMessage());
		}
		try {
			st.execute("CREATE TABLE " + DB_Coded_Value_Type + "("
					+ "coded_value_type_id BIGINT DEFAULT NEXTVAL('seq_" + DB_Coded_Value_Type
					+ "_coded_value_type_id') NOT NULL,"
					+ "code VARCHAR(" + AuditMessage.VARCHAR_LENGTH + ") NOT NULL,"
					+ "code_system VARCHAR(" + AuditMessage.VARCHAR_LENGTH + ") NULL,"
					+ "code_system_name VARCHAR(" + AuditMessage.VARCHAR_LENGTH + ") NULL,"
					+ "display_name VARCHAR(" + AuditMessage.VARCHAR_LENGTH + ") NULL,"
					+ "original_text VARCHAR(" + AuditMessage.VARCHAR_LENGTH + ") NULL,"
					+ "CONSTRAINT pk_" + DB_Coded_Value_Type + " PRIMARY KEY (coded_value_type_id));");
			st.execute("GRANT ALL ON " + DB_Coded_Value_Type + " TO GROUP public;");
		} catch (SQLException e) {
			ATNAReliableCollector.databaseLog.error(e.getMessage());
		}
	}

	/**
	 * Inserts this coded value. A missing code is stored as "" and sets returnErrorValue to 1.
	 * 
	 * @return the coded_value_type_id of the new row
	 */
	public int toDatabase(MyInteger returnErrorValue) throws SQLException {
		try {
			InsertCodedValueStatement.setString(1, cut(getCode()));
		} catch (ATNAException e) {
			returnErrorValue.setValue(1);
			InsertCodedValueStatement.setString(1, "");
		}
		InsertCodedValueStatement.setString(2, cut(codeSystem));
		InsertCodedValueStatement.setString(3, cut(codeSystemName));
		InsertCodedValueStatement.setString(4, cut(displayName));
		InsertCodedValueStatement.setString(5, cut(originalText));
		InsertCodedValueStatement.execute();

		ResultSet result = CurrValueStatement.executeQuery();
		result.next();
		return result.getInt(1);
	}

	// Values longer than VARCHAR_LENGTH are cut as the other audit elements cut theirs.
	private static String cut(String value) {
		if (value == null)
			return "";
		return value.length() > AuditMessage.VARCHAR_LENGTH ? value.substring(0, AuditMessage.VARCHAR_LENGTH) : value;
	}

	public void readFromDatabase(int codedValueNumber) throws SQLException {
		SelectCodedValueStatement.setInt(1, codedValueNumber);
		ResultSet res = SelectCodedValueStatement.executeQuery();
		if (res.next()) {
			code = res.getString("code");
			codeSystem = res.getString("code_system");
			codeSystemName = res.getString("code_system_name");
			displayName = res.getString("display_name");
			originalText = res.getString("original_text");
		}
	}

	public static void Delete(int elementID) throws SQLException {
		DeleteCodedValueStatement.setInt(1, elementID);
		DeleteCodedValueStatement.execute();
	}

	/**
	 * The coded value ids that statement selects for the element elementID, in the first column.
	 */
	public static Vector<Integer> GetCodeValueIDs(int elementID, PreparedStatement statement) throws SQLException {
		statement.setInt(1, elementID);
		ResultSet result = statement.executeQuery();
		Vector<Integer> v = new Vector<Integer>();
		while (result.next()) {
			v.add(result.getInt(1));
		}
		return v;
	}
}
