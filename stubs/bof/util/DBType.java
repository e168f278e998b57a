// Stand-in for the host framework's database types; H2 is the one used here.
package bof.util;

public enum DBType {
	H2;
}
