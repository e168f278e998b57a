// Stand-in for the host framework's user levels.
package bof.util;

public enum UserLevel {
	ADMINS, GROUPADMINS, USERS;
}
