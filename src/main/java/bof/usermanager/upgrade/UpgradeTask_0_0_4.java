/*
 * Creates t_groupattr, a per-group key-value table laid out like t_userattr. It uses c_groupid in
 * place of c_userid, with (c_groupid, c_key) as the key.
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

public class UpgradeTask_0_0_4 extends UpgradeTask {

	private static final Logger log = Logger
			.getLogger(UpgradeTask_0_0_4.class);

	public boolean doUpgrade(Connection conn, DBType type) {

		// The statement closes when the try block exits, even when executeUpdate throws.
		try (Statement stat = conn.createStatement()) {

			StringBuilder sql = new StringBuilder();
			sql.append("c_groupid,");
			sql.append("c_key,");
			sql.append("c_value,");
			sql.append("c_long");

			String tableName = "t_groupattr";
			String sql2 = UpgradeHelper.getCreateSQL(type, tableName, sql
					.toString().split(","), new ValueType[] { ValueType.STRING, ValueType.STRING,
							ValueType.STRING, ValueType.ASCII },
					new boolean[] { false, false, true, true },
					new String[] { "c_groupid", "c_key" });

			log.debug(sql2);
			stat.executeUpdate(sql2);
			// Under JDBC, closing an already closed statement has no effect, so the
			// try-with-resources close that follows is harmless.
			stat.close();// 必须关闭
		} catch (SQLException ex) {
			log.error("Upgrade module '"
					+ getClass().getPackage().getName() + "' to "
					+ getNewVersion() + " fail.", ex);
			return false;
		}
		return true;
	}

	@Override
	public String getNewVersion() {

		return "0.0.5";
	}

}
