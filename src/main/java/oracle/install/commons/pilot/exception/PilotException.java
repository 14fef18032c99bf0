package oracle.install.commons.pilot.exception;

import java.text.MessageFormat;

import oracle.install.commons.pilot.resource.PilotErrorCode;

/**
 * The checked exception of the pilot services. Its message is the error code's message formatted
 * with the given arguments.
 */
public class PilotException extends Exception {

	private static final long serialVersionUID = 1L;

	private final PilotErrorCode errorCode;

	public PilotException(PilotErrorCode code, Object... args) {
		this((Throwable) null, code, args);
	}

	public PilotException(Throwable cause, PilotErrorCode code, Object... args) {
		super(MessageFormat.format(code.getMessage(), args), cause);
		this.errorCode = code;
	}

	public PilotErrorCode getErrorCode() {
		return errorCode;
	}
}
