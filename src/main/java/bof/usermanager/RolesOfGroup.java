/*
 * Holds a group with its RoleForGroup list, handing the list out through IRolesOfGroup as a
 * wildcard list of IRoleForGroup, while the setter takes the concrete type.
 */
package bof.usermanager;

import java.util.List;

/**
 * IRolesOfGroup的implements类
 */
public class RolesOfGroup implements IRolesOfGroup {

	private List<RoleForGroup> rolesList;
	private Group group;

	public RolesOfGroup(Group group, List<RoleForGroup> list){
		this.group = group;
		this.rolesList = list;
	}

	@Override
	public Group getGroup() {
		return group;
	}

	@Override
	public void setGroup(Group group) {
		this.group = group;
	}

	@Override
	public List<? extends IRoleForGroup> getRolesList() {
		return rolesList;
	}

	public void setRolesList(List<RoleForGroup> rolesList) {
		this.rolesList = rolesList;
	}

}
