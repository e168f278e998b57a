// Stand-in for the host framework's common error codes.
package bof.util;

public enum CommonErrorCode {
	SESSION_INVALID;
}
