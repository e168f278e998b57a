/*
 * Seeds t_funclist with seven function entries, from CREATE_METRICREPORT to ARCHIVE_ROLLBACK, each
 * using the same Chinese text as name, alias and description. One prepared insert is reused, and
 * each block rebinds all four parameters before executing, so no value carries over from the
 * previous row.
 */
package bof.usermanager.upgrade;

import bof.repository.UpgradeTask;
import bof.util.DBType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class UpgradeTask_0_0_5 extends UpgradeTask {
	private static final Logger log = Logger
			.getLogger(UpgradeTask_0_0_5.class);

	public boolean doUpgrade(Connection conn, DBType type) {
		try (PreparedStatement prep = conn
					.prepareStatement("insert into t_funclist(c_funcid, c_funcname, c_funcalias, c_funcdesc) values(?, ?, ?, ?)")) {
			prep.setString(1, "CREATE_METRICREPORT");
			prep.setString(2, "制表");
			prep.setString(3, "制表");
			prep.setString(4, "制表");
			// Each executeUpdate runs at once; if a later insert throws, the remaining inserts are
			// skipped and this method does not remove the earlier ones.
			prep.executeUpdate();

			prep.setString(1, "WRITE_BACK");
			prep.setString(2, "回写");
			prep.setString(3, "回写");
			prep.setString(4, "回写");
			prep.executeUpdate();

			prep.setString(1, "DATA_SAVE");
			prep.setString(2, "数据保存");
			prep.setString(3, "数据保存");
			prep.setString(4, "数据保存");
			prep.executeUpdate();

			prep.setString(1, "DATA_AUDIT");
			prep.setString(2, "数据审核");
			prep.setString(3, "数据审核");
			prep.setString(4, "数据审核");
			prep.executeUpdate();

			prep.setString(1, "AUDIT_ROLLBACK");
			prep.setString(2, "审核回退");
			prep.setString(3, "审核回退");
			prep.setString(4, "审核回退");
			prep.executeUpdate();

			prep.setString(1, "ARCHIVE");
			prep.setString(2, "归档");
			prep.setString(3, "归档");
			prep.setString(4, "归档");
			prep.executeUpdate();

			prep.setString(1, "ARCHIVE_ROLLBACK");
			prep.setString(2, "归档回退");
			prep.setString(3, "归档回退");
			prep.setString(4, "归档回退");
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
		return "0.0.6";
	}

}
