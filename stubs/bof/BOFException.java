// Stand-in for the host framework's bof.BOFException: a runtime error carrying an error code and a detail.
package bof;

/**
 * The message is the code's text (its toString), followed by the detail when one is set.
 */
public class BOFException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final Enum<?> errorCode;
	private String detail;

	public BOFException(Enum<?> errorCode) {
		this(errorCode, null);
	}

	public BOFException(Enum<?> errorCode, Throwable cause) {
		super(errorCode.name(), cause);
		this.errorCode = errorCode;
	}

	public Enum<?> getErrorCode() {
		return errorCode;
	}

	public BOFException setDetail(String detail) {
		this.detail = detail;
		return this;
	}

	@Override
	public String getMessage() {
		return errorCode + (detail == null ? "" : ": " + detail);
	}
}
