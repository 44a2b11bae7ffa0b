/* Stand-in for the Java BEEP Core library (org.beepcore.beep), written for this project: the profiles a listening peer accepts, by URI. */
package org.beepcore.beep.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ProfileRegistry {
	private final Map<String, StartChannelListener> listeners = new LinkedHashMap<>();

	/** properties are ignored: tuning (TLS, SASL) is not part of this stand-in. */
	public synchronized void addStartChannelListener(String uri, StartChannelListener listener, SessionTuningProperties properties) {
		listeners.put(uri, listener);
	}

	synchronized StartChannelListener getStartChannelListener(String uri) {
		return listeners.get(uri);
	}

	/** The URIs to list in the greeting of the session. */
	List<String> advertised(Session session) {
		Map<String, StartChannelListener> copy;
		synchronized (this) {
			copy = new LinkedHashMap<>(listeners);
		}
		List<String> uris = new ArrayList<>();
		for (Map.Entry<String, StartChannelListener> e : copy.entrySet()) {
			try {
				if (e.getValue().advertiseProfile(session))
					uris.add(e.getKey());
			} catch (BEEPException ignored) {
			}
		}
		return uris;
	}
}
