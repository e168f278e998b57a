/*
 * Adds a c_pfuncid column to t_funclist, using the SQL UpgradeHelper builds for the given database
 * type. On SQLException it logs "Error" and returns false; otherwise it reports success.
 */
package bof.usermanager.upgrade;

import bof.repository.UpgradeHelper;
import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.ValueType;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_9 extends UpgradeTask {

	private static final Logger log = Logger
			.getLogger(UpgradeTask_0_0_9.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		try (Statement stmt = conn.createStatement()) {
			String sql = UpgradeHelper.getAddColumnSQL(type, "t_funclist",
					"c_pfuncid", ValueType.STRING, true);
			log.debug(sql);
			stmt.executeUpdate(sql);
			stmt.close();// 必须关闭
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
		return true;
	}

	/**
	 * Returns one patch step past the version in the class name.
	 */
	public String getNewVersion() {
		return "0.0.10";
	}

}
