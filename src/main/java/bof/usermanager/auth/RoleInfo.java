/*
 * Holds a role's name, alias, description and optional group name, and builds a user's role list
 * from the shared user manager module. getRoleList copies each assigned role into a new RoleInfo
 * without a group name. It then makes sure a role named "Users" is in the result.
 */
package bof.usermanager.auth;

import bof.usermanager.Role;
import bof.usermanager.User;
import bof.usermanager.UserManagerModule;

import java.util.ArrayList;
import java.util.List;

/**
 * 角色信息
 * 
 */
public class RoleInfo {
	/**
	 * 名称
	 */
	private String name;
	/**
	 * 别名
	 */
	private String alias;
	/**
	 * 描述
	 */
	private String desc;
	/**
	 * 角色所属组名称
	 */
	private String groupName;

	/**
	 * Leaves groupName null; getRoleList builds its entries this way.
	 */
	public RoleInfo(String name, String alias, String desc) {
		this.name = name;
		this.alias = alias;
		this.desc = desc;
	}

	public RoleInfo(String name, String alias, String desc, String groupName) {
		this.name = name;
		this.alias = alias;
		this.desc = desc;
		this.groupName = groupName;
	}

	public RoleInfo() {
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the alias
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * @param alias
	 *            the alias to set
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * @return the desc
	 */
	public String getDesc() {
		return desc;
	}

	/**
	 * @param desc
	 *            the desc to set
	 */
	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * 获取角色列表
	 * 
	 * @param userName
	 * @return
	 */
	public List<RoleInfo> getRoleList(String userName) {
		List<RoleInfo> lst = new ArrayList<RoleInfo>();
		UserManagerModule userManagerModule = UserManagerModule.getInstance();
		User user = userManagerModule.getUserByName(userName);
		// Tracks whether any assigned role is named exactly "Users" (case-sensitive), so the
		// default is appended only when it is missing. Example: roles Admins and Users give
		// [Admins, Users]; Admins alone gives [Admins, default Users]; an unknown user gives only
		// the default.
		boolean found = false;
		if (user != null) {
			for (Role role : user.getAssignedRoles()) {
				RoleInfo roleInfo = new RoleInfo(role.getName(), role.getAlias(), role.getDesc());
				lst.add(roleInfo);
				if (!found && "Users".equals(role.getName()))
					found = true;
			}
		}
		if (!found) {
			RoleInfo roleInfo = new RoleInfo("Users", "普通角色", "普通角色");
			lst.add(roleInfo);
		}

		return lst;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getGroupName() {
		return groupName;
	}
}
