package gov.nist.registry.syslog.bsd;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.parsers.FactoryConfigurationError;

/**
 * The Class BSDtcpClient.
 */
public class BSDtcpClient {

	/** The address to send the message to */
	private InetAddress addressToSend;

	/** The port to send the message to */
	private int portToSend;

	/**
	 * Instantiates a new BSDtcp client.
	 * 
	 * @param address
	 *            the address
	 * @param port
	 *            the port
	 */
	public BSDtcpClient(InetAddress address, int port) {
		addressToSend = address;
		portToSend = port;
	}

	/**
	 * Instantiates a new BSD client.
	 * 
	 * @param address
	 *            the address
	 * @param port
	 *            the port
	 * @throws UnknownHostException
	 *             the unknown host exception
	 */
	public BSDtcpClient(String address, int port) throws UnknownHostException {
		addressToSend = InetAddress.getByName(address);
		portToSend = port;

	}

	/**
	 * Instantiates a new BSD client.
	 * 
	 * @param addressAndPort
	 *            the address and port
	 * @throws UnknownHostException
	 *             the unknown host exception
	 */
	public BSDtcpClient(String addressAndPort) throws UnknownHostException {
		// Splits at the first ':', so "host:514" gives host "host" and port 514. Without a ':',
		// substring throws StringIndexOutOfBoundsException.
		String address = addressAndPort.substring(0, addressAndPort.indexOf(":"));
		addressToSend = InetAddress.getByName(address);
		portToSend = Integer.parseInt(addressAndPort.substring(addressAndPort.indexOf(":") + 1));
	}

	/**
	 * Send message.
	 * 
	 * @param message
	 *            the message
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public void sendMessage(BSDMessage message) throws IOException {

		if (message != null) {
			// Opens one connection per message. The server reads until end of stream, so closing
			// the socket marks the end of the message.
			Socket sock = new Socket(addressToSend, portToSend);
			sock.setSendBufferSize(100);
		    PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
			// The message is sent as its toString() with no header added, unlike
			// sendMessage(String).
			out.println(message.toString());
			out.close();
			sock.close();
		}
	}

	/**
	 * Send message.
	 * 
	 * @param message
	 *            the message
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public void sendMessage(String message) throws IOException {

		if (message != null) {  
			Socket sock = new Socket(addressToSend, portToSend);
		    PrintWriter out = new PrintWriter(sock.getOutputStream(), true);
			String messageToSend = printHeader() + " " + InetAddress.getLocalHost().getHostAddress()
					+ " Test " + message;
			out.println(messageToSend);
			out.close();
			sock.close();
		}
	}

	/**
	 * Prints the header.
	 * 
	 * @return syslog header string
	 */
	private String printHeader() {
		// The month abbreviation follows the default locale, and the day is zero-padded to two
		// digits.
		SimpleDateFormat date = new SimpleDateFormat("MMM dd HH:mm:ss");
		GregorianCalendar cal = new GregorianCalendar();
		String dateS = date.format(new Date(cal.getTimeInMillis()));
		return "<13>" + dateS;
	}
	
	/**
	 * Main.
	 * 
	 * @param args
	 *            the arguments
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 */
	public static void main(String[] args) throws IOException {

		// Accepts either "host port" or a single "host:port".
		if (args.length > 2 || args.length < 1) {
			System.out.println("Usage: java BSDClient <hostname> <port>");
			System.out.println("Or Usage: java BSDClient <hostname:port>");
			return;
		}

		// Initialize local variable
		BSDtcpClient client = null;

		if (args.length == 2) {

			client = new BSDtcpClient(args[0], Integer.parseInt(args[1]));
		} else if (args.length == 1) {
			// Uses the same first-':' split as the one-string constructor.
			client = new BSDtcpClient(args[0].substring(0, args[0].indexOf(":")), Integer.parseInt(args[0]
					.substring(args[0].indexOf(":") + 1)));
		}
		
		try {
			// Always sends messagesexamples.txt from the working directory.
			client.sendMessageFromFile("messagesexamples.txt");
		} catch (FactoryConfigurationError e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * A sample syslog line carrying an audit XML body; main does not use it.
	 */
	public static String exampleMessage() {
		return "<55>Oct 18 11:23:07 192.168.0.112 host1:<AuditMessage><EventIdentification EventDateTime=\"2006-08-10T13:22:13\" EventOutcomeIndicator=\"4\" EventActionCode=\"E\"><EventID code=\"110114\" codeSystemName=\"DCM\" displayName=\"User Authentication\"/><EventTypeCode code=\"110122\" codeSystemName=\"DCM\" displayName=\"Login\"/></EventIdentification><ActiveParticipant UserID=\"jdoe\" AlternativeUserID=\"jdoe\" NetworkAccessPointID=\"192.168.0.112\" NetworkAccessPointTypeCode=\"2\" UserName=\"jdoe\" UserIsRequestor=\"true\"><RoleIDCode code=\"110153\" codeSystemName=\"DCM\" displayName=\"Source\"/></ActiveParticipant><ActiveParticipant UserID=\"jdoe\" NetworkAccessPointID=\"192.168.0.112\" NetworkAccessPointTypeCode=\"2\" UserIsRequestor=\"false\"><RoleIDCode code=\"110153\" codeSystemName=\"DCM\" displayName=\"Source\"/></ActiveParticipant><ActiveParticipant UserID=\"jdoe\" NetworkAccessPointID=\"2006-08-10T13:22:130\" NetworkAccessPointTypeCode=\"2\" UserIsRequestor=\"false\"><RoleIDCode code=\"110152\" codeSystemName=\"DCM\" displayName=\"Destination\"/></ActiveParticipant><AuditSourceIdentification AuditSourceID=\"Sample IHE Demo\" AuditEnterpriseSiteID=\"SampleSite\"><AuditSourceTypeCode code=\"4\" displayName=\"Application Software\"/></AuditSourceIdentification></AuditMessage>";

	}
	
	public void sendMessageFromFile(String fromFile) throws IOException {
		BufferedReader input =  new BufferedReader(new FileReader(fromFile));
	    String line = null; //not declared within while loop
	    /*
	    * readLine is a bit quirky :
	    * it returns the content of a line MINUS the newline.
	    * it returns null only for the END of the stream.
	    * it returns an empty String if two newlines appear in a row.
	    */
	    StringBuffer sb = new StringBuffer();
	    // Lines are joined with no separator, so the whole file goes out as one line and its line
	    // breaks are lost.
	    while (( line = input.readLine()) != null){
	    	sb.append(line);
	    }
	    input.close();
	    System.out.println("Sending..."+sb+"\n" + "to client " + addressToSend.getHostAddress() +":"+portToSend);
	    sendMessage(sb.toString());
	  }	
}
