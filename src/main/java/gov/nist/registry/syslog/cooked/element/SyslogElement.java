/*
 * Contract for syslog elements such as PathElement: render to XML, to a text line and to a
 * database row, parse from a DOM element, and check for, read or delete a stored row by its id.
 */
package gov.nist.registry.syslog.cooked.element;

import gov.nist.registry.syslog.SyslogException;

import java.sql.SQLException;

import org.beepcore.beep.core.BEEPException;
import org.w3c.dom.Element;

public interface SyslogElement {
	public String toXml() throws SyslogException;
	public String toString();
	public void parseElement(Element e) throws BEEPException, Exception;
	public String toFile();
	public int toDataBase()  throws SQLException;
	public void readFromDatabase(int elementNumber) throws SQLException;
	public boolean ifElementExist(int elementId) throws SQLException;
	public void deleteElement(int elementId) throws SQLException;

}
