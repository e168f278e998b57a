/*
 * Pairs a role with its descend flag; the fields are set only in the constructor. getRoleId throws
 * NullPointerException when the role is null.
 */
package bof.usermanager;

/**
 * IRoleForGroup的implements类
 */
public class RoleForGroup implements IRoleForGroup {

	private Role role;
	private boolean descend;

	public RoleForGroup(Role role, boolean descend) {
		this.role = role;
		this.descend = descend;
	}

	@Override
	public String getRoleId() {
		return role.getId();
	}

	@Override
	public Role getRole() {
		return role;
	}

	@Override
	public boolean isDescend() {
		return descend;
	}
}
