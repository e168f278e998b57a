// Stand-in for the host framework's validation types: CLASS validates through an authentication class.
package bof.util;

public enum ValidationType {
	CLASS;
}
