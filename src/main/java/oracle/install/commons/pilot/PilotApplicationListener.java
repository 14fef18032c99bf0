package oracle.install.commons.pilot;

import java.util.EventListener;

/**
 * Hears the events fired through PilotApplicationHandler.
 */
public interface PilotApplicationListener extends EventListener {

	void pilotApplicationEventOccurred(PilotApplicationEvent event);
}
