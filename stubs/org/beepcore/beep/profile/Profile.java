/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project: a profile implementation, giving the listener for its URI. */
package org.beepcore.beep.profile;

import org.beepcore.beep.core.BEEPException;
import org.beepcore.beep.core.StartChannelListener;

public interface Profile {
	StartChannelListener init(String uri, ProfileConfiguration config) throws BEEPException;
}
