package oracle.install.commons.pilot;

/**
 * Shows the status lines of a running job to its user.
 */
public interface PilotProgressListener {

	void showStatus(String status);
}
