package oracle.install.commons.pilot;

import java.io.File;

/**
 * Gives the application's folders and UI type, read from system properties on each call:
 * pilot.base.dir (default ${user.home}/.pilot) and pilot.ui.type (CLI or SILENT, default CLI).
 */
public class PilotApplicationHelper {

	/**
	 * How the application talks to its user.
	 */
	public enum UIType {
		CLI, SILENT
	}

	private static final PilotApplicationHelper instance = new PilotApplicationHelper();

	public static PilotApplicationHelper getInstance() {
		return instance;
	}

	/**
	 * Returns &lt;pilot.base.dir&gt;/conf/jobs, created if missing.
	 */
	public String getBaseConfJobsDir() {
		File dir = new File(System.getProperty("pilot.base.dir", System.getProperty("user.home") + "/.pilot"),
				"conf/jobs");
		dir.mkdirs();
		return dir.getPath();
	}

	public UIType getJobApplicationUIType() {
		return UIType.valueOf(System.getProperty("pilot.ui.type", UIType.CLI.name()).trim().toUpperCase());
	}
}
