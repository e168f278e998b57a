/*
 * Adds a c_sysid column to t_role and t_funclist, then fills it with DEFAULT_SYS on every existing
 * row of both tables. The columns must exist before the updates run. A failure anywhere logs
 * "Error" and returns false.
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

public class UpgradeTask_0_0_6 extends UpgradeTask {

	private static final Logger log = Logger
			.getLogger(UpgradeTask_0_0_6.class);
	
	public boolean doUpgrade(Connection conn, DBType type) {
		try (Statement stmt = conn.createStatement()) {
			
			//role
			String sql = UpgradeHelper.getAddColumnSQL(type, "t_role", "c_sysid", ValueType.STRING, true);
			log.debug(sql);
			stmt.executeUpdate(sql);
			
			//funclist
			sql=UpgradeHelper.getAddColumnSQL(type, "t_funclist", "c_sysid", ValueType.STRING, true);
			log.debug(sql);
			stmt.executeUpdate(sql);
			// The updates below use their own prepared statements, so this statement is finished
			// here.
			stmt.close();// 必须关闭
			
			// There is no where clause, so every role gets the default system id.
			PreparedStatement prep=conn.prepareStatement("update t_role set c_sysid='DEFAULT_SYS'"); 
			prep.executeUpdate();
			prep.close();
			
			prep=conn.prepareStatement("update t_funclist set c_sysid='DEFAULT_SYS'"); 
			prep.executeUpdate();
			prep.close();
			
		} catch (SQLException e) {
			log.error("Error", e);
			return false;
		}
		return true;
	}

	public String getNewVersion() {
		return "0.0.7";
	}

}
