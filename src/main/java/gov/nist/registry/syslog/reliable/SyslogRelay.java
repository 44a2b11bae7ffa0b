package gov.nist.registry.syslog.reliable;

import gov.nist.registry.syslog.SyslogException;
import gov.nist.registry.syslog.cooked.element.IamElement;
import gov.nist.registry.syslog.cooked.element.PathElement;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

/**
 * Reliable syslog relay: forwards each entry it receives, with a new path that nests the incoming
 * one, to the servers of its configuration, to the first (SEND_TO_ONE) or to each (SEND_TO_ALL).
 * The mode is Server.SendTo.
 */
public class SyslogRelay extends SyslogServer {

	/** The servers to forward to, as IamElements with ip and port */
	private static List<IamElement> serverList = new ArrayList<IamElement>();

	private TreeMap<Integer, PathElement> pathElementMapSortedByID = new TreeMap<Integer, PathElement>();

	private Hashtable<Integer, PathElement> pathElementMapByHashCode = new Hashtable<Integer, PathElement>();

	public SyslogRelay(int port) throws UnknownHostException, SyslogException {
		super(port, IamElement.RELAY_TYPE);
	}

	public static int getSendTo() {
		return SendTo;
	}

	public static List<IamElement> getServerList() {
		return serverList;
	}

	public TreeMap<Integer, PathElement> getPathElementMapSortedByID() {
		return pathElementMapSortedByID;
	}

	public Hashtable<Integer, PathElement> getPathElementMapByHashCode() {
		return pathElementMapByHashCode;
	}

	/**
	 * Reads the configuration: a line SEND_TO_ONE or SEND_TO_ALL sets the mode, each line
	 * "host port" adds a server; lines starting with # are comments.
	 */
	public static void readConfiguration(String fileName) throws IOException, SyslogException {
		BufferedReader input = new BufferedReader(new FileReader(fileName));
		String line;
		while ((line = input.readLine()) != null) {
			line = line.trim();
			if (line.equals("SEND_TO_ONE")) {
				SendTo = SEND_TO_ONE;
			} else if (line.equals("SEND_TO_ALL")) {
				SendTo = SEND_TO_ALL;
			} else if (!line.equals("") && !line.startsWith("#")) {
				String[] hostAndPort = line.split("\\s+");
				IamElement server = new IamElement();
				server.setIp(hostAndPort[0]);
				server.setPort(hostAndPort[1]);
				serverList.add(server);
			}
		}
		input.close();
	}

	public static void main(String[] args) {
		if (args.length != 2) {
			System.err.println("usage : SyslogRelay port configurationFile");
			return;
		}
		try {
			readConfiguration(args[1]);
			SyslogRelay relay = new SyslogRelay(Integer.parseInt(args[0]));
			System.out.println("Syslog relay listening on port " + args[0] + ", forwarding to " + serverList.size()
					+ " server(s)");
			relay.listen();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
