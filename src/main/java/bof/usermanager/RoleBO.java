/*
 * Wraps one Role entity together with the DAO taken from the UserManagerModule singleton,
 * delegating getters to the entity and saving changes through daoModule.update. The user-list
 * getter and setter reload the role by id first and replace the held entity, so toRole afterwards
 * returns the reloaded instance. Equality and hashing use the role id.
 */
package bof.usermanager;

import bof.repository.IDAOModule;

import java.util.ArrayList;
import java.util.List;

/***
 * RoleBO为每个Role业务对象的实例
 */
public class RoleBO {

	private Role role;
	private IDAOModule daoModule;

	public RoleBO(Role role) {
		this.role = role;
		UserManagerModule userManagerModule = UserManagerModule.getInstance();
		this.daoModule = userManagerModule.daoModule;
	}

	private void update(){
		this.daoModule.update(role);
	}

	private void reloadRole(){
		role = (Role) this.daoModule.load(Role.class.getName(), this.role.getId());
	}

	@Override
	public boolean equals(Object role) {
		if (!(role instanceof RoleBO))
			return false;
		else if (this.role.getId().equals(((RoleBO) role).getId()))
				return true;
		else
			return false;
	}

	@Override
	public int hashCode() {
		return role.getId().hashCode();
	}

	public Role toRole(){
		return this.role;
	}

	public String getAlias(){
		return role.getAlias();
	}

	public List<Function> getAssignedFunctions(){
		return role.getAssignedFunctions();
	}

	public List<User> getAssignedUsers(){
		reloadRole();
		return role.getAssignedUsers();
	}

	public Group getCreatorGroup(){
		return role.getCreatorGroup();
	}

	public String getDesc(){
		return role.getDesc();
	}

	public List<GroupToRole> getGroupToRole() {
		return role.getGroupToRole();
	}

	public String getId(){
		return role.getId();
	}

	public String getName(){
		return role.getName();
	}

	private void setAlias(String alias){
		role.setAlias(alias);
	}

	/**
	 * Clears the existing list in place or starts a new one, then adds each id that loads to a
	 * User; ids that load nothing are skipped and a repeated id adds that user again, e.g.
	 * ["u1","x"] with no user x gives [u1].
	 */
	public void setAssignedUsers(List<String> userIdList){
		reloadRole();
		List<User> list = role.getAssignedUsers();
		if(list == null)
			list = new ArrayList<User>();
		else
			list.clear();
		for (String id : userIdList) {
			User user = (User)this.daoModule.load(User.class.getName(), id);
			if(user != null)
				list.add(user);
		}
		role.setAssignedUsers(list);
		update();
	}

	private void setDesc(String desc){
		role.setDesc(desc);
	}

	/**
	 * A null argument keeps the current value while an empty string is applied; the role is saved
	 * even when both are null.
	 */
	public void update(String alias, String desc){
		if(alias != null)
			setAlias(alias);
		if(desc != null)
			setDesc(desc);
		this.daoModule.update(role);
	}
}
