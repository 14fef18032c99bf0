package oracle.install.commons.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The texts of one resource bundle, formatted with java.text.MessageFormat.
 */
public class Resource {

	private final ResourceBundle bundle;

	Resource(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	/**
	 * Returns the bundle's text for the key, else the default value, formatted with the args.
	 */
	public String getString(String key, String defaultValue, Object[] args) {
		String text = bundle.containsKey(key) ? bundle.getString(key) : defaultValue;
		return MessageFormat.format(text, args);
	}
}
