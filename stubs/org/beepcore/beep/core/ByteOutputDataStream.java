/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project: an outgoing message body given as bytes. */
package org.beepcore.beep.core;

public class ByteOutputDataStream extends OutputDataStream {
	public ByteOutputDataStream(String contentType, byte[] data) {
		super(contentType, data);
	}
}
