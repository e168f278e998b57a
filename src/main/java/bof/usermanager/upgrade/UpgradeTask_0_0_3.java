/*
 * Renames the DEPARTMENT hierarchy in t_hierinfo by setting its c_hiername to "DEPARTMENT",
 * replacing the label seeded by UpgradeTask_0_0_2.
 */
package bof.usermanager.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_3 extends UpgradeTask {
	private static final Logger log = Logger
			.getLogger(UpgradeTask_0_0_3.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			PreparedStatement prep = null;
			prep = conn
					.prepareStatement("update t_hierinfo set c_hiername = ? where c_hierid = ?");
			prep.setString(1, "DEPARTMENT");
			prep.setString(2, "DEPARTMENT");
			// If no row has that c_hierid, zero rows change and the task still returns true.
			prep.executeUpdate();
			prep.close();
		} catch (SQLException ex) {
			log.error("Upgrade module '"
					+ getClass().getPackage().getName() + "' to "
					+ getNewVersion() + " fail.", ex);
			return false;
		}
		return true;
	}

	public String getNewVersion() {
		return "0.0.4";
	}

}
