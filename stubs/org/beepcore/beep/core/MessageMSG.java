/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project: a received MSG, answered once with sendRPY or sendERR. */
package org.beepcore.beep.core;

public class MessageMSG extends Message {
	private boolean replied;

	MessageMSG(Channel channel, int msgno, InputDataStream data) {
		super(channel, msgno, MESSAGE_TYPE_MSG, data);
	}

	public void sendRPY(OutputDataStream stream) throws BEEPException {
		reply(MESSAGE_TYPE_RPY, stream);
	}

	/** Sends <error code='NNN'>diagnostic</error> as application/beep+xml. */
	public void sendERR(int code, String diagnostic) throws BEEPException {
		reply(MESSAGE_TYPE_ERR, Session.xml("<error code='" + code + "'>" + Session.escape(diagnostic) + "</error>"));
	}

	private synchronized void reply(int type, OutputDataStream stream) throws BEEPException {
		if (replied)
			throw new BEEPException("message " + getMsgno() + " has already been answered");
		getChannel().sendReply(type, getMsgno(), stream);
		replied = true;
	}
}
