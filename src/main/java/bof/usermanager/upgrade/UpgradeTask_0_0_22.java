/*
 * Creates the t_userattr key-value table, one row per user and key, with (c_userid, c_key) as its
 * composite key. Failure logs the target version and returns false.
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

/***
 * 用户附件属性字段
 */
public class UpgradeTask_0_0_22 extends UpgradeTask 
{
	private static final Logger log = Logger.getLogger(UpgradeTask_0_0_22.class);

	@Override
	public boolean doUpgrade(Connection conn, DBType type) 
	{
		try {
			Statement stat = conn.createStatement();
			StringBuilder sql = new StringBuilder();
			// The four names are joined with commas and split back into an array; their order must
			// match the ValueType and flag arrays below.
			sql.append("c_userid,");
			sql.append("c_key,");
			sql.append("c_value,");
			sql.append("c_long");
			String tableName = "t_userattr";
			String sql2 = UpgradeHelper.getCreateSQL(type, tableName, sql
					.toString().split(","), 
					new ValueType[] { ValueType.STRING,ValueType.STRING,ValueType.STRING,ValueType.ASCII },
					new boolean[] {false,false,true,true},
					new String[]{"c_userid","c_key"});
			log.debug(sql2);
			stat.executeUpdate(sql2);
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
		
		return "0.0.23";
	}

}
