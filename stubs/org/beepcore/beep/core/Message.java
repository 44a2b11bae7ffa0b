/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project: a received message (MSG, RPY or ERR). */
package org.beepcore.beep.core;

public class Message {
	public static final int MESSAGE_TYPE_UNK = 0;
	public static final int MESSAGE_TYPE_MSG = 1;
	public static final int MESSAGE_TYPE_RPY = 2;
	public static final int MESSAGE_TYPE_ERR = 3;
	public static final int MESSAGE_TYPE_ANS = 4;
	public static final int MESSAGE_TYPE_NUL = 5;

	private final Channel channel;
	private final int msgno;
	private final int type;
	private final InputDataStream data;

	Message(Channel channel, int msgno, int type, InputDataStream data) {
		this.channel = channel;
		this.msgno = msgno;
		this.type = type;
		this.data = data;
	}

	public InputDataStream getDataStream() {
		return data;
	}

	public Channel getChannel() {
		return channel;
	}

	/** -1 for the data piggybacked on the start of the channel. */
	public int getMsgno() {
		return msgno;
	}

	public int getMessageType() {
		return type;
	}
}
