/*
 * Fires pilot application events through one shared instance to each listener added to it, in the
 * order the listeners were added.
 */
package oracle.install.commons.pilot;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the pilot application's events to every registered listener.
 */
public class PilotApplicationHandler {

	private static final PilotApplicationHandler instance = new PilotApplicationHandler();

	private final List<PilotApplicationListener> listeners = new CopyOnWriteArrayList<PilotApplicationListener>();

	public static PilotApplicationHandler getInstance() {
		return instance;
	}

	public void addPilotApplicationListener(PilotApplicationListener listener) {
		listeners.add(listener);
	}

	public void firePilotApplicationEvent(PilotApplicationEvent event) {
		// The loop walks a snapshot of the list, so a listener added during a fire misses this
		// event, and an exception from one listener stops the listeners after it.
		for (PilotApplicationListener listener : listeners) {
			listener.pilotApplicationEventOccurred(event);
		}
	}
}
