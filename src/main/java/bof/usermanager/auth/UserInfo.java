/*
 * Holds one user's name, alias, description, password, default group name, and the groups and
 * roles the user belongs to, as a plain bean filled and read through its getters and setters.
 */
package bof.usermanager.auth;

import java.util.List;

/**
 * 用户信息
 * 
 */
public class UserInfo {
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
	 * 密码
	 */
	private String password;
	/**
	 * 默认组名称
	 */
	private String defaultGroupName;
	/**
	 * 所属组
	 */
	private List<GroupInfo> groups;
	/**
	 * 角色
	 */
	private List<RoleInfo> roles;

	/**
	 * Fills only name, alias and description, so password, groups and roles stay null until their
	 * setters run; defaultGroupName has no setter in this class and stays null.
	 */
	public UserInfo(String name, String alias, String desc) {
		this.name = name;
		this.alias = alias;
		this.desc = desc;
	}

	public UserInfo() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getDefaultGroupName() {
		return defaultGroupName;
	}

	public List<GroupInfo> getGroups() {
		return groups;
	}

	/**
	 * Stores the caller's list itself, so later changes the caller makes to that list show through
	 * getGroups.
	 */
	public void setGroups(List<GroupInfo> groups) {
		this.groups = groups;
	}

	public List<RoleInfo> getRoles() {
		return roles;
	}

	public void setRoles(List<RoleInfo> roles) {
		this.roles = roles;
	}
}
