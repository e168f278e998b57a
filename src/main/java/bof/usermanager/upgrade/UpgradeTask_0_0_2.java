/*
 * Builds the hierarchy tables and seeds them in one pass over the connection. It creates
 * t_hierarchy and t_hierinfo, adds the DEPARTMENT root with its t_hierinfo row, and adds the GROUP
 * root. It then copies each parented or top-level group from t_group under GROUP, and finally
 * links user ADMIN to DEPARTMENT in t_group_user. Table creation must come first, since every
 * later insert targets those tables. Any SQLException stops the remaining steps, is logged with
 * the target version, and makes doUpgrade return false; steps already run are not undone here.
 */
package bof.usermanager.upgrade;

import bof.repository.UpgradeHelper;
import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.ValueType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_2 extends UpgradeTask {
	private static final Logger log = Logger
			.getLogger(UpgradeTask_0_0_2.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			String sql = null;
			PreparedStatement prep = null;
			Statement stmt = null;

			stmt = conn.createStatement();
			// Column names, value types and per-column flags are parallel arrays matched by
			// position; the flag is false only for c_id, the sole key column.
			sql = UpgradeHelper.getCreateSQL(type, "t_hierarchy",
					new String[] { "c_id", "c_pid", "c_groupid", "c_hierid" },
					new ValueType[] { ValueType.STRING, ValueType.STRING, ValueType.STRING, ValueType.STRING },
					new boolean[] { false, true, true, true },
					new String[] { "c_id" });
			log.debug(sql);
			stmt.executeUpdate(sql);
			sql = UpgradeHelper
					.getCreateSQL(type, "t_hierinfo", new String[] { "c_hierid",
							"c_rootid", "c_hiername", "c_hieralias",
							"c_hierdesc" }, new ValueType[] { ValueType.STRING, ValueType.STRING,
							ValueType.STRING, ValueType.STRING, ValueType.STRING }, new boolean[] { false,
							true, true, true, true }, new String[] { "c_hierid" });
			log.debug(sql);
			stmt.executeUpdate(sql);
			stmt.close();

			prep = conn
					.prepareStatement("insert into t_hierarchy(c_id, c_pid, c_groupid, c_hierid) values(?, ?, ?, ?)");
			prep.setString(1, "DEPARTMENT");
			// A root has no parent, so c_pid is bound as SQL NULL of VARCHAR type rather than as a
			// string.
			prep.setNull(2, Types.VARCHAR);
			prep.setString(3, "DEPARTMENT");
			prep.setString(4, "DEPARTMENT");
			prep.executeUpdate();
			prep.close();

			prep = conn
					.prepareStatement(
							"insert into t_hierinfo(c_hierid, c_rootid, c_hiername, c_hieralias, c_hierdesc) values(?, ?, ?, ?, ?)");
			prep.setString(1, "DEPARTMENT");
			prep.setString(2, "DEPARTMENT");
			// The same fixed label fills name, alias and description; UpgradeTask_0_0_3 later
			// overwrites c_hiername.
			prep.setString(3, "默认组织结构");
			prep.setString(4, "默认组织结构");
			prep.setString(5, "默认组织结构");
			prep.executeUpdate();
			prep.close();

			// insert group
			prep = conn
					.prepareStatement("insert into t_hierarchy(c_id, c_pid, c_groupid, c_hierid) values(?, ?, ?, ?)");
			prep.setString(1, "GROUP");
			prep.setNull(2, Types.VARCHAR);
			prep.setString(3, "GROUP");
			prep.setString(4, "GROUP");
			prep.executeUpdate();
			prep.close();

			PreparedStatement prep2 = conn
					.prepareStatement("select c_groupid,c_pgroupid from t_group");
			ResultSet rs = prep2.executeQuery();
			prep = conn
					.prepareStatement("insert into t_hierarchy(c_id, c_pid, c_groupid, c_hierid) values(?,?,?,?)");
			// Example: rows (G1, null), (G2, G1) and (GROUP, null) queue (G1, GROUP, G1, GROUP)
			// and (G2, G1, G2, GROUP); the GROUP row keeps its null parent and is skipped.
			while (rs.next()) {
				String groupId = rs.getString(1);
				String pgroupId = rs.getString(2);
				// Top-level groups go under GROUP; the two roots have their nodes above. Each child
				// node takes its parent group id unchanged as c_pid.
				if (pgroupId == null && !groupId.equals("DEPARTMENT") && !groupId.equals("GROUP"))
					pgroupId = "GROUP";
				if (pgroupId != null) {
					prep.setString(1, groupId);
					prep.setString(2, pgroupId);
					prep.setString(3, groupId);
					// Every copied group is placed in the GROUP hierarchy; only DEPARTMENT gets a
					// t_hierinfo row in this task.
					prep.setString(4, "GROUP");
					prep.addBatch();
				}
			}
			rs.close();
			prep2.close();
			// Runs once for all queued rows. With the two roots alone, the batch is empty.
			prep.executeBatch();
			prep.close();
			prep = conn
					.prepareStatement("insert into t_group_user(c_groupid, c_userid) values(?, ?)");
			// Relies on t_group_user already existing; this task does not create it.
			prep.setString(1, "DEPARTMENT");
			prep.setString(2, "ADMIN");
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

	/**
	 * Returns the version the schema reaches once doUpgrade succeeds, one patch step past the
	 * version in the class name.
	 */
	public String getNewVersion() {
		return "0.0.3";
	}
}
