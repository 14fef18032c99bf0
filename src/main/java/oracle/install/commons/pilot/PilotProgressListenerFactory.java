package oracle.install.commons.pilot;

import java.util.logging.Logger;

/**
 * Gives the progress listener of a UI type: the CLI prints each status line to standard output,
 * SILENT only logs it.
 */
public class PilotProgressListenerFactory {

	private static final PilotProgressListenerFactory instance = new PilotProgressListenerFactory();

	private static final Logger logger = Logger.getLogger(PilotProgressListenerFactory.class.getName());

	public static PilotProgressListenerFactory getInstance() {
		return instance;
	}

	public PilotProgressListener getJobAppPgoressListener(PilotApplicationHelper.UIType uiType) {
		if (uiType == PilotApplicationHelper.UIType.SILENT) {
			return logger::info;
		}
		return System.out::println;
	}
}
