package gov.nist.registry.syslog.reliable;

import gov.nist.registry.syslog.cooked.SyslogProfile;
import gov.nist.registry.syslog.util.SyslogUtil;

import java.net.InetAddress;

import org.beepcore.beep.core.Channel;
import org.beepcore.beep.core.StringOutputDataStream;
import org.beepcore.beep.lib.Reply;
import org.beepcore.beep.transport.tcp.TCPSessionCreator;

/**
 * A reliable syslog device: a BEEP initiator that opens a COOKED channel and sends elements.
 */
class Device {

	final Channel channel;

	/** Opens a session and a channel to the server on this machine, iam piggybacked (or null). */
	Device(int port, String iam) throws Exception {
		channel = TCPSessionCreator.initiate(InetAddress.getLoopbackAddress(), port).startChannel(SyslogProfile.SYS_URI,
				false, iam);
	}

	/** Sends one element and returns the reply's text. */
	String send(String xml) throws Exception {
		StringOutputDataStream data = new StringOutputDataStream(xml);
		data.setContentType("application/beep+xml");
		data.setComplete();
		Reply reply = new Reply();
		channel.sendMSG(data, reply);
		return SyslogUtil.MessageToString(reply.getNextReply().getDataStream().getInputStream());
	}

	static String entry(String tag, String text) {
		return "<entry facility='4' severity='2' timestamp='2026-12-17T10:15:00' tag='" + tag
				+ "' deviceIP='127.0.0.1'>" + text + "</entry>";
	}

	/** A path from this device (on loopback) to the server, whose IPs match the connection. */
	static String path(String linkprops) {
		return "<path fromFQDN='device1' fromIP='127.0.0.1' toIP='127.0.0.1' linkprops='" + linkprops + "' pathID='1000'/>";
	}

	static final String IAM = "<iam fqdn='device1' ip='127.0.0.1' type='device'/>";

	static final String OK = "<ok />";
}
