/*
 * Rebuilds t_group_user with a generated c_id key and a c_isdefault flag while keeping its
 * memberships. It copies rows into the keyless t_group_user_, then drops and recreates
 * t_group_user with the new columns. Next it copies each membership back with a fresh id and
 * c_isdefault 0, and finally drops t_group_user_. Each copy must finish before the matching drop,
 * or the memberships would be lost.
 */
package bof.usermanager.upgrade;

import bof.repository.UpgradeHelper;
import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.UUIDGenerator;
import bof.util.ValueType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_8 extends UpgradeTask {

	private static final Logger log = Logger
			.getLogger(UpgradeTask_0_0_8.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		try (Statement stmt = conn.createStatement()) {
			String sql = null;
			ResultSet rs = null;
			// 1. 创建不存在主键的t_group_user_
			sql = UpgradeHelper.getCreateSQL(type, "t_group_user_",
					new String[] { "c_groupid", "c_userid" }, new ValueType[] {
							ValueType.STRING, ValueType.STRING }, new boolean[] { true, true },
					new String[] {});
			log.debug(sql);
			stmt.executeUpdate(sql);
			// 2.复制到t_group_user_
			sql = "insert into t_group_user_ (c_groupid, c_userid ) select c_groupid, c_userid from t_group_user";
			log.debug(sql);
			stmt.executeUpdate(sql);
			// 3.删除表t_group_user
			sql = "drop table t_group_user";
			log.debug(sql);
			stmt.executeUpdate(sql);
			// 4.创建t_group_user
			sql = UpgradeHelper
					.getCreateSQL(
							type,
							"t_group_user",
							new String[] { "c_id", "c_userid", "c_groupid",
									"c_isdefault" }, new ValueType[] { ValueType.STRING,
									ValueType.STRING, ValueType.STRING, ValueType.INTEGER }, new boolean[] {
									false, true, true, true },
							new String[] { "c_id" });
			log.debug(sql);
			stmt.executeUpdate(sql);
			// 5. 复制进来
			PreparedStatement prepStmt = conn
					.prepareStatement("insert into t_group_user(c_id, c_userid, c_groupid, c_isdefault) values(?, ?, ?, ?)");
			// Reuses stmt for the query now that its earlier updates are done; the final drop on
			// it runs only after rs is closed.
			rs = stmt.executeQuery("select * from t_group_user_");
			while (rs.next()) {
				String groupId = rs.getString("c_groupid");
				String userId = rs.getString("c_userid");
				// Each copied row gets its own new id from UUIDGenerator, so a pair present twice
				// becomes two rows with different ids.
				prepStmt.setString(1, UUIDGenerator.generate());
				prepStmt.setString(2, userId);
				prepStmt.setString(3, groupId);
				// After the copy, no membership is marked as the default.
				prepStmt.setInt(4, 0);
				prepStmt.executeUpdate();
			}
			rs.close();
			prepStmt.close();
			// 6. 删除表
			sql = "drop table t_group_user_";
			log.debug(sql);
			stmt.executeUpdate(sql);
			stmt.close();
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
		return true;
	}

	public String getNewVersion() {
		return "0.0.9";
	}

}
