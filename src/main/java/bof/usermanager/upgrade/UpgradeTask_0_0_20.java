/*
 * Makes sure t_funclist has a c_isbuiltin column, then marks every existing row as built-in with
 * "1". Checking for the column first lets the task run again without failing on a duplicate
 * column.
 */
package bof.usermanager.upgrade;

import bof.repository.UpgradeHelper;
import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.ValueType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_20 extends UpgradeTask {

	private static final Logger log = Logger
			.getLogger(UpgradeTask_0_0_20.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			String sql = null;
			Statement stmt = null;
			// 检查是否存在
			boolean isColumnExist = true;

			try {
				stmt = conn.createStatement();
				sql = "select c_isbuiltin from t_funclist";
				// Only success or failure matters here. Any SQLException, not just a missing
				// column, sets isColumnExist to false, and the add below would then report the
				// real fault.
				stmt.executeQuery(sql);
			} catch (SQLException e) {
				// 查询出错，已不存在该字段
				isColumnExist = false;
			} finally {
				try {
					if (stmt != null)
						stmt.close();
				} catch (SQLException ex) {
				}
			}

			if (!isColumnExist) {
				stmt = conn.createStatement();
				sql = UpgradeHelper.getAddColumnSQL(type, "t_funclist",
						"c_isbuiltin", ValueType.STRING, true);
				log.debug(sql);
				stmt.executeUpdate(sql);
				stmt.close();
			}

			PreparedStatement prep = null;

			// 更新菜单节点信息
			prep = conn
					.prepareStatement("update t_funclist set c_isbuiltin = ? ");
			prep.setString(1, "1");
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
		return "0.0.21";
	}

}
