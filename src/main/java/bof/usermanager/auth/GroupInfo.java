package bof.usermanager.auth;

import bof.usermanager.Group;
import bof.usermanager.GroupBO;
import bof.usermanager.User;
import bof.usermanager.UserManagerModule;

import java.util.ArrayList;
import java.util.List;

/**
 * 组信息
 * 
 */
public class GroupInfo {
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
	 * 父组
	 */
	private GroupInfo parentGroup;
	/**
	 * 机构id
	 */
	private String orgId;

	/**
	 * 构造函数
	 * 
	 * @param name
	 * @param alias
	 * @param desc
	 * @param orgId
	 */
	public GroupInfo(String name, String alias, String desc, String orgId) {
		this.name = name;
		this.alias = alias;
		this.desc = desc;
		this.orgId = orgId;
	}

	public GroupInfo() {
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
	 * @return the parentGroup
	 */
	public GroupInfo getParentGroup() {
		return parentGroup;
	}

	/**
	 * @param parentGroup
	 *            the parentGroup to set
	 */
	public void setParentGroup(GroupInfo parentGroup) {
		this.parentGroup = parentGroup;
	}

	/**
	 * @return the orgId
	 */
	public String getOrgId() {
		return orgId;
	}

	/**
	 * @param orgId
	 *            the orgId to set
	 */
	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	/**
	 * 获取用户的组列表
	 * 
	 * @param userName
	 * @return
	 */
	public List<GroupInfo> getGroupList(String userName) {
		// Uses no fields of this instance; any GroupInfo, even an empty one, can serve as the
		// caller.
		List<GroupInfo> lst = new ArrayList<GroupInfo>();
		UserManagerModule userManagerModule = UserManagerModule.getInstance();
		User user = userManagerModule.getUserByName(userName);
		if (user != null) {
			// A known user with no assigned groups yields an empty list, not the placeholder
			// below.
			for (Group group : user.getAssignedGroups()) {
				GroupInfo groupInfo = new GroupInfo(group.getName(),
						group.getAlias(), group.getDesc(), group.getOrgId());
				// Only one parent level is copied; the parent's own parentGroup stays null.
				Group pg = GroupBO.getParentGroup(group);
				GroupInfo parentGroup = null;
				if (pg != null)
					parentGroup = new GroupInfo(pg.getName(), pg.getAlias(),
							pg.getDesc(), pg.getOrgId());
				groupInfo.setParentGroup(parentGroup);
				lst.add(groupInfo);
			}
		} else {
			// An unknown user gets a single placeholder root group with null orgId and no parent,
			// so the list is never empty in this branch.
			GroupInfo group = new GroupInfo();
			group.setName("根组");
			group.setAlias("根组");
			group.setDesc("系统根组");
			lst.add(group);
		}

		return lst;
	}
}
