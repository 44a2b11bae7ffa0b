package gov.nist.registry.syslog.bsd;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Class Server
 * 
 * Store the Address and port where we should send the syslog message
 * 
 * 
 */

public class Server {

	/**
	 * Modes for SendTo. They are static, so the choice applies to every Server instance at once.
	 */
	public static int SEND_TO_ONE = 0;
	public static int SEND_TO_ALL = 1;

	/**
	 * SEND_TO_ONE is the default.
	 */
	public static int SendTo = SEND_TO_ONE;

	// Attribute IP
	private InetAddress IP;

	// Attribute Port
	private int port;

	private String name = null;

	/**
	 * Method Constructor 1
	 * 
	 * @param inIp
	 *            IP address to store
	 * @param inPort
	 *            Port address to store
	 * @throws UnknownHostException
	 */
	public Server(String inIp, int inPort) throws UnknownHostException {
		// Host names are resolved here, possibly by DNS, and an unresolvable one throws
		// UnknownHostException.
		IP = InetAddress.getByName(inIp);
		port = inPort;
	}

	/**
	 * Method Constructor 2
	 * 
	 * @param inIp
	 *            IP address to store
	 * @param inPort
	 *            Port address to store
	 */
	public Server(InetAddress inIp, int inPort) {
		IP = inIp;
		port = inPort;
	}

	/**
	 * Method Constructor 3
	 */
	public Server() {

	}

	// Method that return IP
	public InetAddress getIP() {
		return IP;
	}

	// Method that return Port
	public int getPort() {
		return port;
	}

	/**
	 * Method that store the IPAddress
	 * 
	 * @param inIp
	 *            address IP is stored
	 */
	public void setIP(InetAddress inIp) {
		IP = inIp;
	}
	
	/**
	 * Method that store the IPAddress
	 * 
	 * @param inIP
	 *            address IP is stored
	 */
	public void setIP(String inIP) throws UnknownHostException {
		IP = InetAddress.getByName(inIP);
	}

	/**
	 * Method that store the Port
	 * 
	 * @param inPort
	 *            port is stored
	 */
	public void setPort(int inPort) {
		port = inPort;
	}

	/**
	 * Method that store the Port
	 * 
	 * @param inPort
	 *            port is stored
	 */
	public void setPort(String inPort) {
		// Throws NumberFormatException on non-numeric text. No range check is made, so values
		// outside 0–65535 are stored as given.
		port = Integer.parseInt(inPort);		
	}

	/**
	 * Method to print a Server object
	 * 
	 * @return A String that represent the object call the method.
	 */
	public String toString() {
		String str = "Server:\n";
		// IP must have been set first; the no-argument constructor leaves it null.
		str += "Ip Adress : " + IP.getHostAddress() + "\n";
		str += "Port : " + port + "\n";
		return str;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
