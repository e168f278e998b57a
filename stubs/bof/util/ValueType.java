// Stand-in for the host framework's column value types.
package bof.util;

public enum ValueType {
	STRING, INTEGER, ASCII;
}
