package bof.usermanager;

import bof.user.IRole;

/**
 * 组的角色: a role given to a group, and whether the group's sub groups inherit it.
 */
public interface IRoleForGroup {
	public String getRoleId();

	public IRole getRole();

	public boolean isDescend();
}
