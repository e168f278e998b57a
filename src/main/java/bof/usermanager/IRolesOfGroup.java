package bof.usermanager;

import java.util.List;

/**
 * 组及其角色: the roles that come from one group.
 */
public interface IRolesOfGroup {
	public Group getGroup();

	public void setGroup(Group group);

	public List<? extends IRoleForGroup> getRolesList();
}
