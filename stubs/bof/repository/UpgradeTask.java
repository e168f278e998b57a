// Stand-in for the host framework's upgrade task: one step of a module's schema, named
// UpgradeTask_<version> after the version it upgrades from.
package bof.repository;

import bof.util.DBType;

import java.sql.Connection;

public abstract class UpgradeTask {
	/**
	 * Returns false when the step failed.
	 */
	public abstract boolean doUpgrade(Connection conn, DBType type);

	/**
	 * The version the module has after this step.
	 */
	public abstract String getNewVersion();
}
