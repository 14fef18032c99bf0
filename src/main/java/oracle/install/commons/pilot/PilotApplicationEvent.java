package oracle.install.commons.pilot;

import java.util.EventObject;

/**
 * An event of the pilot application, such as a home registered or removed, with the data it is
 * about.
 */
public class PilotApplicationEvent extends EventObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The kinds of event.
	 */
	public enum Type {
		HOME_REGISTERED, HOME_NODES_UPDATED, HOME_REMOVED
	}

	private final Type type;

	private final transient Object data;

	public PilotApplicationEvent(Object source, Type type, Object data) {
		super(source);
		this.type = type;
		this.data = data;
	}

	public Type getType() {
		return type;
	}

	public Object getData() {
		return data;
	}
}
