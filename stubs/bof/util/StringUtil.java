// Stand-in for the host framework's string helpers.
package bof.util;

public class StringUtil {
	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}
}
