package oracle.install.commons.util;

import java.util.ResourceBundle;

/**
 * The application's access to its resource bundles.
 */
public class Application {

	private static final Application instance = new Application();

	public static Application getInstance() {
		return instance;
	}

	/**
	 * Returns the resource over the bundle of that name.
	 */
	public Resource getResource(String bundleName) {
		return new Resource(ResourceBundle.getBundle(bundleName));
	}
}
