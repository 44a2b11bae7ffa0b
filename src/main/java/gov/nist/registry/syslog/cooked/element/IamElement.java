/*
 * Models the "iam" part of a syslog message: the origin host's name, IPv4 address, role (device,
 * relay or collector) and port. An instance is filled from an XML <iam> element, from setters or
 * from a database row. It is written out as XML, as a fixed-width text line or as a table row. The
 * SQL statements are static and shared by every instance, so PrepareStatement,
 * PrepareReadStatement, PrepareDeleteStatement and PrepareExistStatment must run on a connection
 * before toDataBase, readFromDatabase, deleteElement or ifElementExist use them. CreateTable
 * builds the sequence and table those statements expect.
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

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Element;

/**
 * Class representing a Syslog Iam Element.
 * 
 */
public class IamElement implements SyslogElement {

    /**
     * Type codes form the closed range 0..2; setType and the constructors reject anything outside
     * it, while -1 marks a type not yet set.
     */
    public static final int DEVICE_TYPE = 0;
    public static final int RELAY_TYPE = 1;
    public static final int COLLECTOR_TYPE = 2;
    /**
     * Column widths for toFile and HeaderToFile; a full line is 10 + 15 + 15 = 40 columns when no
     * value is longer than its width.
     */
    public static final int TYPE_LENGTH = 10;
    public static final int IP_LENGTH = 15;
    public static final int FQDN_LENGTH = 15;

    /**
     * Table name, also used to build the sequence and primary-key constraint names in CreateTable
     * and PrepareStatement.
     */
    public static String DB_IAM = "iam_element";
    /**
     * These statements stay null until the matching Prepare* method has run.
     */
    private static PreparedStatement iamStatement;
    private static PreparedStatement iamCurrentVal;
    private static PreparedStatement ifIamExists;
    private static PreparedStatement iamIdStatement;

    private static PreparedStatement deleteIamElement;
    private static PreparedStatement IamElementExist;
    private static PreparedStatement selectIamStatement;
        
    private Log log = LogFactory.getLog(getClass());
    
    private String fqdn = null;
    private Inet4Address ip;
    
    // DEVICE | SYSLOG_COLLECTOR | RELAY
    private int type;
    
    /**
     * Zero means no port is set; toString omits it then.
     */
    private int port;

    /**
     * @return Returns the fqdn.
     */
    public String getFqdn() {
        return fqdn;
    }
    
    /**
     * Sets the fully qualified domain name
     * 
     * @param fqdn The fqdn to set.
     */
    public void setFqdn(String fqdn) {
        // An empty name is stored as null, so toXml and toString treat it as absent.
        if (fqdn == null || fqdn.equals(""))
            this.fqdn = null;
        else
            this.fqdn = fqdn;
    }
    
    /**
     * 
     * @return  Returns the ip.
     */
    public Inet4Address
    getIp ()
    {
        return ip;
    }
    
    /**
     * Sets the ip addresse of the origin of the message
     * 
     * @param ip The ip address of the origin of the message
     */
    public void
    setIp (Inet4Address ip)
    {
        this.ip = ip;
    }

    public void setIp(String ip) throws SyslogException
    {
        try {
            // getByName may do a DNS lookup when given a host name instead of a dotted address.
            this.ip = (Inet4Address) Inet4Address.getByName(ip);
        }
        catch (UnknownHostException e) {
            // Cleared before throwing so a failed call leaves no stale address behind.
            this.ip = null;
            throw new SyslogException (553,
                    "IamElement.setIP : unknown host " +
                    ip, this.getClass());
                    
        }
    }
    
    
    /**
     * @return Returns the iam type.
     */
    public int getType() {
        return type;
    }

    /**
     * @return Returns the iam type name.
     */
    public String getTypeName() {
    	// An unset type of -1 yields "unknown".
    	return (type == DEVICE_TYPE ? "device" : (type == RELAY_TYPE ? "relay" : (type == COLLECTOR_TYPE ? "collector" : "unknown")));
    }
    
    /**
     * Sets the iam type
     * 
     * @param type The type to set.(by number)
     */
    public void setType(int type) throws SyslogException {
    	if (type < DEVICE_TYPE || type > COLLECTOR_TYPE) {
            throw new SyslogException (553);
    	}
    	this.type = type;
    }

    /**
     * Sets the iam type
     * 
     * @param type The type to set. (by name)
     */
	public void setTypeByName(String inType) throws SyslogException {
    	// Matching is case-sensitive: "Relay" is rejected.
    	if (inType.equals("device"))
    		this.type = DEVICE_TYPE;
    	else if (inType.equals("relay"))
    		this.type = RELAY_TYPE;
    	else if (inType.equals("collector"))
    		this.type = COLLECTOR_TYPE;
    	else
            throw new SyslogException (553,
                "IamElement : invalid value '" +
                inType +
                "' for type attribute(device|relay|collector)",
                this.getClass());
    }

    public IamElement(String inFqdn, Inet4Address inIp, int inType) throws SyslogException {
        // Stored as given, not through setFqdn, so an empty string stays empty here.
        this.fqdn = inFqdn;
        this.ip = inIp;
        
        if (inType < DEVICE_TYPE || inType > COLLECTOR_TYPE) {
            throw new SyslogException (553);
        }
        this.type = inType;
    }
    
    /**
     * Default constructor.
     * Set default values.
     * 
     */
    public IamElement() {
        // Defaults mark the element incomplete: type -1 and null ip make toXml and toFile return
        // null.
        this.fqdn = new String();
        this.ip = null;
        this.type = -1;
        this.port = 0;
    }

    public IamElement(Inet4Address inIp, int inType) throws SyslogException
    {
        this.fqdn = inIp.getCanonicalHostName();
        this.ip = inIp;
        
        if (inType < DEVICE_TYPE || inType > COLLECTOR_TYPE) 
        {
            throw new SyslogException (553);
        }
        this.type = inType;
 
    }
    
    public String toXml() {
        StringBuffer s = new StringBuffer();
        
        s.append("<iam ");
        
        // With the default constructor fqdn is "", not null, so fqdn='' is still written.
        if (this.fqdn != null) {
            s.append("fqdn='" + SyslogUtil.EscapeXML(getFqdn()) + "'");
        }

        // Both ip and type are required; without either the whole element is refused and null is
        // returned instead of a partial tag.
        if (this.ip != null && this.type != -1) {
            s.append(" ip='"+ this.ip.getHostAddress() + "'");
            s.append(" type='"+ this.getTypeName() + "'");    
        } else { return null; /* incorrect IAM element */ }
        
        //end of iam
        s.append(" />");

        return s.toString();
    }
    
    public String toString() {
        StringBuffer s = new StringBuffer();

        s.append("iam:\n");
        if (this.fqdn != null) {
            s.append("fqdn= " + getFqdn() + "\n");
        }
        if (this.ip != null) {
            s.append("ip=" + this.ip.getHostAddress()+ "\n");
        }
        if (this.type != -1) {
            s.append("type=" + this.getTypeName()+ "\n");
        }
        if (this.port != 0) {
            s.append("port=" + this.getPort() + "\n");
        }
        
        return s.toString();
    }

    public String toFile() {

        // Same completeness rule as toXml; a missing fqdn is allowed and becomes a blank column.
        if (this.type == -1 || this.ip == null) {
            return null; /* error - IAM incomplete */
        }
        String typeS = StringPadder.rightPad(this.getTypeName(), " ", TYPE_LENGTH);            
        String fqdnS;
        if (this.fqdn != null)
        {
            fqdnS = StringPadder.rightPad(fqdn, " ", FQDN_LENGTH);
        } else
            fqdnS = StringPadder.rightPad("", " ", FQDN_LENGTH);
        String ipS = StringPadder.rightPad(this.ip.getHostAddress(), " ", IP_LENGTH);
        
        return typeS + fqdnS + ipS;
    }
    

    /**
     * Column labels padded with the same widths as toFile so the two line up.
     */
    public static String HeaderToFile() {
        return StringPadder.rightPad("Type", " ", TYPE_LENGTH)
      	      + StringPadder.rightPad("FQDN", " ", FQDN_LENGTH)
      	      + StringPadder.rightPad("IP", " ", IP_LENGTH);
    }
    
	public int toDataBase() throws SQLException
	{
		// iam - fqdn = null   - ip cannot be null
		if (this.fqdn != null) {
			// Parameter order follows the insert column list (fqdn, ip, type); a null name is
			// stored as "", which readFromDatabase maps back to null.
			iamStatement.setString(1, this.fqdn);
		} else {
			iamStatement.setString(1,"");
		}
			// ip must be set before this call.
			iamStatement.setString(2, this.ip.getHostAddress());
		    iamStatement.setString(3, this.getTypeName());
			
		    iamStatement.execute();
		    log.debug("Statement used : "	+ iamStatement.toString());
							
			// PostgreSQL currval returns the last value this session's nextval produced, so it
			// must run after the insert to get the new row's iam_id.
			ResultSet result =iamCurrentVal.executeQuery();
			result.next();
			int iamId =result.getInt(1);
			
			return iamId;
			
	}	

	/**
	 * The argument is bound to iam_id in the select prepared by PrepareReadStatement.
	 */
	public void readFromDatabase(int messageNumber) throws SQLException
	{
		selectIamStatement.setInt(1,messageNumber);
	
		ResultSet resultSet = selectIamStatement.executeQuery();
		
		// If no row matches, the object is left unchanged.
		if(resultSet.next()) {
	
			// Columns 2 to 4 follow the select order fqdn, ip, type.
			setFqdn(resultSet.getString(2));
			// Each conversion has its own catch, so a bad ip is printed and reading still goes on
			// to the type.
			try {
				setIp(resultSet.getString(3));
			} catch (SyslogException e) {
				e.printStackTrace();
			}
			try {
				setTypeByName(resultSet.getString(4));
			} catch (SyslogException e) {
				e.printStackTrace();
			}

		}
	}
	
	public static void PrepareStatement(Connection database) throws SQLException {
		
		DebugLevel debug = DebugLevel.OFF;		
		
		// Insert leaves iam_id to the column default, which draws from the sequence.
		String sqlStatement = "insert into " + DB_IAM + "(fqdn,ip,type)"	+ " values (?,?,?);";
		iamStatement= StatementFactory.getStatement(database, sqlStatement, debug);
	
		sqlStatement= "select currval('seq_" + DB_IAM + "_Iam_Id') ;" ;
		iamCurrentVal= StatementFactory.getStatement(database, sqlStatement, debug);
		
		// Used by exists and getIamId through the getters below; both match on ip and type
		// together, not fqdn.
		sqlStatement="select count(*) from " + DB_IAM + " where ip=? and type=?;";
		ifIamExists= StatementFactory.getStatement(database, sqlStatement, debug);
		
		sqlStatement="select iam_id from " + DB_IAM + " where ip=? and type=?;";
		iamIdStatement= StatementFactory.getStatement(database, sqlStatement, debug);
		
	}
	
	public static void PrepareDeleteStatement(Connection database) throws SQLException {
		DebugLevel debug = DebugLevel.OFF;	
		String sqlStatement= "DELETE FROM " + DB_IAM + " WHERE iam_id = ? ;";
		deleteIamElement= StatementFactory.getStatement(database, sqlStatement, debug);	
	}
	
	public static void PrepareExistStatment(Connection database) throws SQLException {
		DebugLevel debug = DebugLevel.OFF;
		String sqlStatement= "select count(*) from " +  DB_IAM + " where iam_id=? ;";
		IamElementExist = StatementFactory.getStatement(database, sqlStatement, debug);		
	}

	public static void PrepareReadStatement(Connection database) throws SQLException {
		DebugLevel debug = DebugLevel.OFF;
		String sqlStatement= "SELECT iam_id,fqdn,ip,type FROM " +  DB_IAM + " WHERE iam_id=?;";
		selectIamStatement= StatementFactory.getStatement(database, sqlStatement, debug);	
	}

	public static void CreateTable(Statement st) {
	
		try {
			// Kept in its own try so an already existing sequence does not stop the table creation
			// below.
			st.execute("CREATE SEQUENCE seq_" + DB_IAM + "_iam_id " + 					
					"INCREMENT 1 " +
					"START 1; ");
		} catch (SQLException e) {
			SyslogServer.databaseLog.error(e.getMessage());
		}
		
		try {
			// Table, grant and placeholder row share one try: if the table already exists the
			// grant and insert are skipped.
			st.execute("CREATE TABLE " + DB_IAM + "(" +
					"iam_id         BIGINT DEFAULT NEXTVAL('seq_" + DB_IAM + "_Iam_Id') NOT NULL," +
					"fqdn           VARCHAR(50)     NULL," + 
					"ip             VARCHAR(15) NOT NULL," +
					"type           VARCHAR(15) NOT NULL," +
					"CONSTRAINT pk_" + DB_IAM + " PRIMARY KEY (iam_id)" + 
					");"
			);
			st.execute("GRANT ALL ON " + DB_IAM + " TO GROUP public;");
			
				// Placeholder row with iam_id -1 and blank fields; ifElementExist treats -1 as
				// absent, so deleteElement never removes it.
				st.execute("insert into " + DB_IAM +
					"  values ( -1 , ' ' ,' ',' ' ) ;");
		} catch (SQLException e) {
			SyslogServer.databaseLog.error(e.getMessage());
		}
	}

	/*
	* Transform an XML Element <iam> in an IamElement object
	* 
	*/

	public void parseElement(Element xmlElt) throws SyslogException {
		// Order matters: a bad type throws before ip is set, leaving the old ip in place.
		if (SyslogMessage.IsValidIamElement(xmlElt)) {
			// DOM returns "" for a missing attribute, which setFqdn turns into null.
			setFqdn(xmlElt.getAttribute("fqdn"));
			setTypeByName(xmlElt.getAttribute("type"));
			setIp(xmlElt.getAttribute("ip"));
		} else
            throw new SyslogException (553, "Invalid Iam Element", this.getClass());
	}

	/**
	 * @return the port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * @param port the port to set
	 */
	public void setPort(int port) {
		// Out-of-range values are ignored and the previous port is kept.
		if (port > 0 && port < 65536)
			this.port = port;
	}

	/**
	 * @param inPort the port to set
	 */
	public void setPort(String inPort) throws SyslogException {
		// Non-numeric text throws NumberFormatException; numbers outside 1..65535 throw
		// SyslogException.
		int i = Integer.parseInt (inPort);
		if (i > 0 && i < 65536)
			this.port = i;
		else throw new SyslogException (553, "Invalid parameter (port)", this.getClass());
	}
	
	/**
	 * Expects the statement from GetIfIamExists, whose parameters are ip then type name; ip must
	 * be non-null.
	 */
	public boolean exists(PreparedStatement  ifIamExistsStatement) throws SQLException {
		ifIamExistsStatement.setString(1,ip.getHostAddress());
		ifIamExistsStatement.setString(2,getTypeName());
		
		ResultSet result = ifIamExistsStatement.executeQuery();
		
		log.debug("\nStatement used : " + ifIamExistsStatement.toString());
		
		result.next();
		int numRes= result.getInt(1);
		if (numRes>0 )
			return true;
		else
			return false;
	}
	
	/**
	 * Expects the statement from GetIamIdStatement and at least one row matching ip and type, as
	 * exists can confirm; with several matches the first row's id is returned.
	 */
	public int getIamId(PreparedStatement getIamIdStatement) throws SQLException {
		getIamIdStatement.setString(1,ip.getHostAddress());
		getIamIdStatement.setString(2,getTypeName());
		
		ResultSet result = getIamIdStatement.executeQuery();
		result.next();
		return result.getInt(1);
		
	}

	public static PreparedStatement GetIamCurrentVal() {
		return iamCurrentVal;
	}

	public static PreparedStatement GetIamIdStatement() {
		return iamIdStatement;
	}

	public static PreparedStatement GetIamStatement() {
		return iamStatement;
	}

	public static PreparedStatement GetIfIamExists() {
		return ifIamExists;
	}

	/**
	 * @param elementId of the iam element in the DataBase
	 */
	public void deleteElement(int elementId) throws SQLException {
		// Deleting only after the check skips unknown ids and the -1 placeholder.
		if (this.ifElementExist(elementId))
		{
			deleteIamElement.setInt(1,elementId);
			System.out.println(deleteIamElement.toString());
			deleteIamElement.execute();
		}
	}

	public boolean ifElementExist(int elementId) throws SQLException {
		IamElementExist.setInt(1,elementId);
		ResultSet result = IamElementExist.executeQuery();
		result.next();

		// True only for exactly one match, so id -1 counts as absent even though its row exists.
		if (result.getInt(1)==1 && elementId!=-1 )
			return true;
		else
			return false;
	}
	
	public static void Vacuum(Statement st) {
		try {
			// PostgreSQL VACUUM FULL rewrites the table to reclaim space left by deleted rows;
			// errors are printed and not rethrown.
			st.execute("VACUUM FULL " + DB_IAM + " ; ");
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
}
