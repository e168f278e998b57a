// Stand-in for the host framework's JDBC connection settings.
package bof.connectionpool;

public interface IConnectionInfo {
	String getUrl();

	String getUser();

	String getPassword();
}
