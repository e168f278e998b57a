package bof.usermanager.upgrade;

import bof.repository.UpgradeHelper;
import bof.repository.UpgradeTask;
import bof.util.DBType;
import bof.util.ValueType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.apache.log4j.Logger;

/**
 * Moves the module from 0.0.1 to 0.0.2. It creates the tables of users, groups, roles, functions and
 * their links, and inserts the built-in rows: the users ADMIN, SERVICE and SCHEDULEADMIN, the groups
 * DEPARTMENT and GROUP, and the roles ADMINS and GROUPADMINS, with ADMIN holding ADMINS. The later
 * tasks add the hierarchy tables and the remaining columns.
 */
public class UpgradeTask_0_0_1 extends UpgradeTask {
	private static final Logger log = Logger
			.getLogger(UpgradeTask_0_0_1.class);

	private static final ValueType S = ValueType.STRING;

	public boolean doUpgrade(Connection conn, DBType type) {
		try {
			Statement stmt = conn.createStatement();
			// Each table: name, columns (the first ones not null, as many as nullables says are
			// false), types and primary key.
			Object[][] tables = {
					{ "t_user", new String[] { "c_userid", "c_username", "c_useralias", "c_userpwd", "c_userdesc" },
							new ValueType[] { S, S, S, S, S }, 2, new String[] { "c_userid" } },
					{ "t_group", new String[] { "c_groupid", "c_groupname", "c_groupalias", "c_groupdesc", "c_orgid", "c_pgroupid" },
							new ValueType[] { S, S, S, S, S, S }, 2, new String[] { "c_groupid" } },
					{ "t_role", new String[] { "c_roleid", "c_rolename", "c_rolealias", "c_roledesc", "c_groupid" },
							new ValueType[] { S, S, S, S, S }, 2, new String[] { "c_roleid" } },
					{ "t_funclist", new String[] { "c_funcid", "c_funcname", "c_funcalias", "c_funcdesc" },
							new ValueType[] { S, S, S, S }, 2, new String[] { "c_funcid" } },
					{ "t_user_role", new String[] { "c_userid", "c_roleid" },
							new ValueType[] { S, S }, 2, new String[] { "c_userid", "c_roleid" } },
					{ "t_group_user", new String[] { "c_groupid", "c_userid" },
							new ValueType[] { S, S }, 2, new String[] { "c_groupid", "c_userid" } },
					{ "t_group_role", new String[] { "c_id", "c_groupid", "c_roleid", "c_descend" },
							new ValueType[] { S, S, S, ValueType.INTEGER }, 1, new String[] { "c_id" } },
					{ "t_role_func", new String[] { "c_roleid", "c_funcid" },
							new ValueType[] { S, S }, 2, new String[] { "c_roleid", "c_funcid" } },
					{ "t_groupexp", new String[] { "c_id", "c_groupid", "c_userid", "c_type", "c_operate" },
							new ValueType[] { S, S, S, S, S }, 1, new String[] { "c_id" } } };
			for (Object[] table : tables) {
				String[] columns = (String[]) table[1];
				boolean[] nullables = new boolean[columns.length];
				for (int i = (Integer) table[3]; i < columns.length; i++)
					nullables[i] = true;
				String sql = UpgradeHelper.getCreateSQL(type, (String) table[0], columns,
						(ValueType[]) table[2], nullables, (String[]) table[4]);
				log.debug(sql);
				stmt.executeUpdate(sql);
			}
			stmt.close();

			// The admin's initial password is "admin", kept as its MD5 digest. SERVICE and
			// SCHEDULEADMIN have no password, so they cannot log in with one.
			PreparedStatement prep = conn
					.prepareStatement("insert into t_user(c_userid, c_username, c_useralias, c_userpwd, c_userdesc) values(?, ?, ?, ?, ?)");
			String[][] users = { { "ADMIN", "admin", "系统管理员", "21232f297a57a5a743894a0e4a801fc3" },
					{ "SERVICE", "service", "系统服务", null },
					{ "SCHEDULEADMIN", "scheduleadmin", "调度管理员", null } };
			for (String[] user : users) {
				prep.setString(1, user[0]);
				prep.setString(2, user[1]);
				prep.setString(3, user[2]);
				prep.setString(4, user[3]);
				prep.setString(5, user[2]);
				prep.executeUpdate();
			}
			prep.close();

			// Both root groups have no parent and no org id.
			prep = conn
					.prepareStatement("insert into t_group(c_groupid, c_groupname, c_groupalias, c_groupdesc, c_orgid, c_pgroupid) values(?, ?, ?, ?, ?, ?)");
			String[][] groups = { { "DEPARTMENT", "组织机构" }, { "GROUP", "用户组" } };
			for (String[] group : groups) {
				prep.setString(1, group[0]);
				prep.setString(2, group[0]);
				prep.setString(3, group[1]);
				prep.setString(4, group[1]);
				prep.setNull(5, Types.VARCHAR);
				prep.setNull(6, Types.VARCHAR);
				prep.executeUpdate();
			}
			prep.close();

			// The built-in roles are created in the DEPARTMENT group.
			prep = conn
					.prepareStatement("insert into t_role(c_roleid, c_rolename, c_rolealias, c_roledesc, c_groupid) values(?, ?, ?, ?, ?)");
			String[][] roles = { { "ADMINS", "Admins", "系统管理员" }, { "GROUPADMINS", "GroupAdmins", "组管理员" } };
			for (String[] role : roles) {
				prep.setString(1, role[0]);
				prep.setString(2, role[1]);
				prep.setString(3, role[2]);
				prep.setString(4, role[2]);
				prep.setString(5, "DEPARTMENT");
				prep.executeUpdate();
			}
			prep.close();

			prep = conn
					.prepareStatement("insert into t_user_role(c_userid, c_roleid) values(?, ?)");
			prep.setString(1, "ADMIN");
			prep.setString(2, "ADMINS");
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
		return "0.0.2";
	}
}
