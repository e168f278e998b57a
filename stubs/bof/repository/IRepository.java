// Stand-in for the host framework's repository, the database that the DAO module works on.
package bof.repository;

import bof.connectionpool.IConnectionInfo;

public interface IRepository {
	IConnectionInfo getConnectionInfo();
}
