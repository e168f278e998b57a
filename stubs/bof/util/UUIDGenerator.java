// Stand-in for the host framework's id generator: generated ids are 32 lower-case hex digits, and
// any other id is one of the built-in rows.
package bof.util;

import java.util.UUID;

public class UUIDGenerator {
	public static String generate() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	public static boolean isBuiltIn(String id) {
		return !id.matches("[0-9a-f]{32}");
	}
}
