/*
 * Error codes of the pilot services. Each code holds a message pattern that PilotException fills
 * through MessageFormat with positional arguments, so the arguments must be passed in the order
 * the placeholders are numbered.
 */
package oracle.install.commons.pilot.resource;

/**
 * The error codes raised by the pilot services. Each message names its arguments in order as
 * {0}, {1}, ... for java.text.MessageFormat.
 */
public enum PilotErrorCode {

	/**
	 * The one argument is the path of the homes file that could not be read, for example a
	 * homes.xml that is not well-formed.
	 */
	UNABLE_TO_LOAD_REGISTERED_HOMES_ERR("Unable to load the registered homes from file {0}."),
	/**
	 * Arguments are the home's path, then the homes file.
	 */
	UNABLE_TO_REGISTER_HOME_ERR("Unable to register home {0} in file {1}."),
	UNABLE_TO_UNREGISTER_HOME_ERR("Unable to unregister home {0} in file {1}."),
	UNABLE_TO_FIND_HOME_TO_UNREGISTER_ERR("Unable to find the registered home {0} to unregister."),
	HOME_WITH_LOCATION_DOES_NOT_EXIST_ON_NODE_ERR("Home with location {0} does not exist on node {1}."),
	/**
	 * Arguments are the resource, then the holder's process id and host as read from its lock
	 * file, so the message tells the user who holds the lock.
	 */
	ACQUIRE_LOCK_TIMEOUT_ERR("Timed out acquiring the lock on {0}: it is held by process {1} on host {2}."),
	CANNOT_READ_LOCK_PROPERTIES_ERR("Cannot read the properties of the lock on {0} from file {1}."),
	CANNOT_ACQUIRE_LOCK_ERR("Cannot acquire the lock on {0} within {1} seconds."),
	CANNOT_READ_PROCESS_INFO_ERR("Cannot read the process information of the lock."),
	INVALID_VALUE_IN_LOCK_PROPERTIES_ERR("Invalid value in the properties of the lock on {0}."),
	CANNOT_WRITE_TO_LOCK_FILE_ERR("Cannot write the lock on {0} to file {1}."),
	CANNOT_CREATE_LOCK_FILE_ERR("Cannot create the lock file of {0} in folder {1}."),
	CANNOT_RETRIEVE_READ_LOCK_INFO_ERR("Cannot retrieve the read locks of {0} in folder {1}.");

	/**
	 * A message that needs an apostrophe must write it as two, since MessageFormat takes a single
	 * quote as the start of quoted text.
	 */
	private final String message;

	PilotErrorCode(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
