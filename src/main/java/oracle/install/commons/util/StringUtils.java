package oracle.install.commons.util;

import java.util.Collection;

/**
 * String helpers shared by the installer code.
 */
public final class StringUtils {

	private StringUtils() {
	}

	/**
	 * Tells whether the collection holds the value, ignoring case.
	 */
	public static boolean containsIgnoreCase(Collection<String> values, String value) {
		return values.stream().anyMatch(item -> item.equalsIgnoreCase(value));
	}
}
