/*
 * Manages users, groups and roles through the persistence module and checks each change against
 * the session user held by the state module. Callers share the one instance from getInstance. The
 * public create, delete and move methods validate their input and existence in order, then call an
 * assertCanOperate method, and only after that change data. The doCreate methods skip these
 * checks. Failures are reported as BOFException with a UserManagerErrorCode. Before deleting or
 * updating entities, the code removes the links on both sides of each association in memory, and
 * lookups return null when nothing is found.
 */
package bof.usermanager;

import bof.BOFException;
import bof.repository.IDAOModule;
import bof.state.IStateModule;
import bof.util.CommonErrorCode;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import bof.util.UserLevel;

import java.util.ArrayList;
import java.util.List;

public class UserManager {
	/**
	 * Persistence access for every load, query, save, update and delete. It is copied from the
	 * module in the constructor.
	 */
	private  IDAOModule daoModule;
	/**
	 * Supplies the logged-in user. The permission checks and deleteUser read it.
	 */
	private IStateModule stateModule;
	
	/**
	 * The instance initializer on userManagerModule runs before this body, so the module is
	 * already assigned when its fields are copied here.
	 */
	private UserManager() {
		this.daoModule = userManagerModule.daoModule;
		this.stateModule = userManagerModule.stateModule;
	}
	
	/**
	 * Created during class initialization. getInstance always returns this object.
	 */
	private static UserManager userManager = new UserManager();
	private UserManagerModule userManagerModule = UserManagerModule.getInstance();
	
	public static UserManager getInstance() {
		return userManager;
	}
	
	public UserBO getUserById(String userId){
		User user = (User)this.daoModule.load(User.class.getName(), userId);
		if (user == null) {
			return null;
		}
		else {
			return new UserBO(user);
		}
	}
	
	public UserBO getUserByName(String userName){
		User user = (User)this.daoModule.findByNamedQueryUnique("User.getByName", new Object[]{userName});
		if (user == null) {
			return null;
		}
		else {
			return new UserBO(user);
		}
	}
	
	/**
	 * A null or empty name returns false without running the query.
	 */
	public boolean isExistUserName(String userName) {
		if (userName != null && !userName.equals("")) {
			if (daoModule.findByNamedQueryUnique("User.getByName", new Object[] {userName}) != null) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return false;
		}
	}
	
	public boolean isExistUserAlias(String userAlias) {
		return daoModule.findByNamedQueryUnique("User.getByAlias", new Object[]{userAlias}) != null;
	}
	
	/**
	 * Checks run in this order: name not empty, name not taken, parent group exists, then
	 * permission on the parent group. The first check that fails throws, so nothing is saved.
	 */
	public UserBO createUser(String userName, String userAlias, String desc, String password, String parentGroupId, boolean isEnabled) {
		// 得到保存用户所在的组织
		if (userName != null && !userName.equals("")) {
			if (isExistUserName(userName)) {
				throw (new BOFException(UserManagerErrorCode.USER_NAME_EXIST));
			} else {
				if (!isExistGroup(parentGroupId)) {
					throw (new BOFException(UserManagerErrorCode.NOT_EXIST_GROUP));
				} else {
					assertCanOperateGroup(parentGroupId, true);
					return doCreateUser(userName, userAlias, desc, password, parentGroupId, isEnabled);
				}
			}
		} else {
			throw (new BOFException(UserManagerErrorCode.USERNAME_IS_NULL));
		}
	}
	
	/**
	 * Builds and saves the user without any existence or permission checks. The password goes
	 * through UserBO, and the enabled flag is stored as "1" or "0". The user is saved before it is
	 * linked to parentGroupId.
	 */
	public UserBO doCreateUser(String userName, String userAlias, String desc, String password, String parentGroupId, boolean isEnabled) {
		User user = new User();
		user.setId(UUIDGenerator.generate());
		user.setName(userName);
		user.setAlias(userAlias);
		user.setDesc(desc);

		UserBO userBO = new UserBO(user);	
		userBO.setPassword(password);
		if (isEnabled){
			user.setEnabled("1");
		} else {
			user.setEnabled("0");
		}
		daoModule.save(userBO.toUser());
		userBO.addUserToGroup(parentGroupId, false);
		return userBO;	
	}
	
	/**
	 * Refuses an empty id, the session user's own id, an unknown id and built-in ids, in that
	 * order. It then checks permission before any data changes.
	 */
	public void deleteUser(String userId) {
		if (userId != null && !userId.equals("")) {
			if (userId.equals(this.stateModule.getCurrentUser().getId())) {
				throw (new BOFException(UserManagerErrorCode.CANNOT_DELETE_SELF));
			} else {
				User user = (User)daoModule.load(User.class.getName(), userId);
				if (user == null) {
					throw (new BOFException(UserManagerErrorCode.NOT_EXIST_USER));
				} else if (UUIDGenerator.isBuiltIn(userId)) {
					throw (new BOFException(UserManagerErrorCode.CANNOT_DELETE_BUILTIN_USER));
				} else {
					assertCanOperateUser(userId);
					/* 1 取得用户的组 删除查询表中的记录；2 删除user记录 */
					List<GroupToUser> groupList =  user.getGroupToUserList();
					
					// Each GroupToUser link is deleted and also removed from its group's in-memory
					// list, so the group no longer lists the user.
					if (groupList != null && groupList.size() > 0) {
						for (GroupToUser gtu : groupList) {
							this.daoModule.delete(gtu);
							gtu.getGroup().getGroupToUserList().remove(gtu); 
						}
					}
					
					// Removes the user from each role's assigned users before the user itself is
					// deleted.
					List<Role> roleList = user.getAssignedRolesFiltered();
					if (roleList != null && roleList.size() > 0) {
						for (Role r : roleList) {
							List<User> uList = r.getAssignedUsers();
							if (uList != null && uList.size() > 0) {
								uList.remove(user);
							}
						}
					}
					
					daoModule.delete(user);
				}
			}
		} else {
			throw (new BOFException(UserManagerErrorCode.NOT_EXIST_USER));
		}
	}
	
	public List<User> searchUserLikeName(String userName) {	
		// The name is wrapped as "%name%" and passed twice, followed by two fixed values, all as
		// parameters of the named query. For example, "ad" becomes "%ad%". A null name becomes
		// "%null%" through string concatenation.
		return (List<User>)this.daoModule.findByNamedQuery("User.likeName", new Object[]{"%" + userName + "%", "%" + userName + "%", "SERVICE", "SCHEDULEADMIN"});
	}
	
	public boolean isBuiltIn(String id) {
		return UUIDGenerator.isBuiltIn(id);
	}
	
	/**
	 * Detaches the user from fromGroupId and from every one of its parent groups that lies below
	 * fromGroupId, then adds the user to toGroupId. For example, if the user's only group is X and
	 * X's parent is F, then moveUser(u, F, T) deletes the link to X and leaves the user only in T.
	 */
	public void moveUser(String userId, String fromGroupId, String toGroupId) {
		UserBO userBO = getUserById(userId);
		if (userBO == null) {
			throw (new BOFException(UserManagerErrorCode.NOT_EXIST_USER));
		}
		GroupBO groupBO = getGroupById(toGroupId);
		if (groupBO == null) {
			throw (new BOFException(UserManagerErrorCode.NOT_EXIST_GROUP));
		}
		assertCanOperateUser(userId);
		assertCanOperateGroup(toGroupId, true);
		Group fromGroup = getGroupById(fromGroupId).toGroup();
		// For each direct parent group, the walk goes up the ancestor chain. If fromGroupId is
		// reached, the link to that direct group is deleted.
		for (int i = 0; i < userBO.getParentGroup().size(); i++) {
			Group initGroup = userBO.getParentGroup().get(i);
			Group parentGroup = initGroup;
			while (parentGroup != null) {
				if (parentGroup.getId().equals(fromGroupId)) {
					// The group lists are built anew on each call, so the user's link is deleted.
					for (GroupToUser gtu : userBO.toUser().getGroupToUserList()) {
						if (gtu.getGroup().equals(initGroup)) {
							userBO.toUser().getGroupToUserList().remove(gtu);
							this.daoModule.delete(gtu);
							break;
						}
					}
					// A link was removed, so the parent-group list is one shorter. Stepping i back
					// makes the next pass read the entry that moved into this index.
					i--;
					break;
				}
				parentGroup = GroupBO.getParentGroup(parentGroup);			
			}
		}
		if (userBO.getParentGroup().contains(fromGroup)) {
			fromGroup.getAssignedUsers().remove(userBO.toUser());
		}

		userBO.getParentGroup().remove(fromGroup);
		userBO.addUserToGroup(toGroupId, false);
		this.daoModule.update(fromGroup);
	}
	
	// 判断组或部门是否存在
	public boolean isExistGroupName(String groupName) {
		if (groupName != null && !groupName.equals("")) {
			if (this.daoModule.findByNamedQueryUnique("Group.getByName", new Object[] {groupName}) != null) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public boolean isExistGroupAlias(String groupAlias) {
		return this.daoModule.findByNamedQueryUnique("Group.getByAlias", new Object[]{groupAlias}) != null;
	}
	
	private boolean isExistGroup(String groupId) {
		if (groupId != null && !groupId.equals("")) {
			if (this.daoModule.load(Group.class.getName(), groupId) != null) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	// 判断组/部门下是否存在员工部门
	public boolean isExistOrgIdOnGroup(String groupId) {
		// Returns true only when the group exists and its orgId is neither null nor empty.
		if (groupId == null || groupId.equals("")) return false;

		Group group = (Group) daoModule.load(Group.class.getName(), groupId);
		if ((group == null) || (group.getOrgId() == null) || group.getOrgId().equals("")) {
			return false;
		}
		return true;
	}

	// 判断组/部门下是否存在员工部门
	public boolean isExistOrgIdOnSubGroups(List<Group> subGroups) {

		// Returns true as soon as any subgroup has a non-empty orgId. An empty list returns false.
		for (Group group: subGroups) {
			if ((group.getOrgId() != null) && !group.getOrgId().equals("")) {
				return true;
			}
		}
		return false;
	}
	
	// 创建组或部门
	public GroupBO createGroup(String groupName, String groupAlias, String groupDesc, String parentGroupId, String orgId, boolean isRoot) {
		// A non-empty orgId marks the new entry as a department. That choice only decides which
		// error code is used.
		boolean isDep = !StringUtil.isNullOrEmpty(orgId);
		if (groupName != null && !groupName.equals("")) {
			if (isExistGroupName(groupName)) {
				throw new BOFException(isDep ? UserManagerErrorCode.DEPARTMENT_NAME_EXIST : UserManagerErrorCode.GROUP_NAME_EXIST);
			}
			// A root group skips the parent-existence check. The permission check below still runs
			// with parentGroupId.
			if (!(isRoot || isExistGroup(parentGroupId) )) {
				throw new BOFException(UserManagerErrorCode.NOT_EXIST_GROUP);
			}
			assertCanOperateGroup(parentGroupId, true);
			return doCreateGroup(groupName, groupAlias, groupDesc, parentGroupId, orgId);
		} else {
			throw new BOFException(isDep ? UserManagerErrorCode.DEPARTMENT_NAME_IS_NULL : UserManagerErrorCode.GROUP_NAME_IS_NULL);
		}
	}
	
	/**
	 * Saves the group first. When parentGroupId is non-empty, it then sets the parent on the child
	 * and adds the child to the parent, so both sides agree.
	 */
	public GroupBO doCreateGroup(String groupName, String groupAlias, String groupDesc, String parentGroupId, String orgId) {
		Group group = new Group();
		group.setId(UUIDGenerator.generate());
		group.setName(groupName);
		group.setAlias(groupAlias);
		group.setDesc(groupDesc);
		group.setOrgId(orgId);
		this.daoModule.save(group);
		if (!StringUtil.isNullOrEmpty(parentGroupId)) {
			Group pGroup = (Group)this.daoModule.load(Group.class.getName(), parentGroupId);
			GroupBO.setParentGroup(group, pGroup);
			GroupBO.addSubGroup(pGroup, group);
		}
		return new GroupBO(group);
	}
	
	// 删除组或部门
	public void deleteGroup(String groupId) throws BOFException {
		if (groupId != null && !groupId.equals("")) {
			Group group = (Group)daoModule.load(Group.class.getName(), groupId);
			if (group == null) {
				throw (new BOFException(UserManagerErrorCode.NOT_EXIST_GROUP));
			}
			boolean isDep = group.isDepartment();
			if (UUIDGenerator.isBuiltIn(groupId)) {
				throw (new BOFException(isDep ? UserManagerErrorCode.CANNOT_DELETE_BUILTIN_DEPARTMENT : UserManagerErrorCode.CANNOT_DELETE_BUILTIN_GROUP));
			} else {
				// Passing false means a group administrator does not get access just because this
				// is one of their own groups.
				assertCanOperateGroup(groupId, false);
				List<User> userList = group.getAssignedUsers();
				List<Role> roleList = group.getCreatedRoles();
				List<Group> groupList = GroupBO.getSubGroups(group);
				// The group is refused while it still has users, created roles or subgroups. The
				// detail text lists each non-empty kind under its own line, using the alias or
				// else the name, with a comma after each entry, for example "\nuser:u1,u2,".
				if (userList != null && userList.size() > 0 || roleList != null
						&& roleList.size() > 0 || groupList != null
						&& groupList.size() > 0) {
					StringBuilder buff = new StringBuilder();
					if (userList != null && userList.size() > 0) {
						buff.append("\nuser:");
						for (User u : userList) {
							buff.append(StringUtil.isNullOrEmpty(u.getAlias()) ? u.getName() : u.getAlias()).append(',');
						}
					}
					if (roleList != null && roleList.size() > 0) {
						buff.append("\nrole:");
						for (Role r : roleList) {
							buff.append(StringUtil.isNullOrEmpty(r.getAlias()) ? r.getName() : r.getAlias()).append(',');
						}
					}
					if (groupList != null && groupList.size() > 0) {
						buff.append("\ngroup:");
						for (Group g : groupList) {
							buff.append(StringUtil.isNullOrEmpty(g.getAlias()) ? g.getName() : g.getAlias()).append(',');
						}
					}
					throw new BOFException(UserManagerErrorCode.CANNOT_DELETE_CONTAIN_OTHERS).setDetail(buff.toString());
				}
				List<GroupToRole> groupToRoleList = group.getGroupToRole();
				
				// The group-to-role links are detached from each role and saved before they are
				// deleted together.
				if (groupToRoleList != null && groupToRoleList.size() > 0) {
					for (GroupToRole groupToRole : groupToRoleList) {
						Role role = groupToRole.getRole();
						if (role.getGroupToRole() != null)  {
							role.getGroupToRole().remove(groupToRole);
							this.daoModule.update(role);
						}
					}
					this.daoModule.deleteAll(groupToRoleList);
				}
				
				// The group is removed from its parent's subgroups before it is deleted.
				if (null != GroupBO.getParentGroup(group)) {
					GroupBO.removeSubGroup(GroupBO.getParentGroup(group), group);
				}
				daoModule.delete(group);
			}
		} else {
			throw (new BOFException(UserManagerErrorCode.NOT_EXIST_GROUP));
		}
	}
	
	public GroupBO getGroupById(String groupId) {
		Group group = (Group)this.daoModule.load(Group.class.getName(), groupId);
		if (group== null) {
			return null;
		}
		else { 
			return new GroupBO(group);
		}	
	}

	public GroupBO getRootGroup(){
		// The root group is loaded by the fixed id "GROUP".
		Group group = (Group)this.daoModule.load(Group.class.getName(), "GROUP");
		if (group== null) {
			return null;
		}
		else { 
			return new GroupBO(group);
		}	
	}
	
	public GroupBO getGroupByName(String groupName) {
		Group group = (Group)this.daoModule.findByNamedQueryUnique("Group.getByName", new Object[] {groupName});
		if (group == null) {
			return null;
		} else {
			return new GroupBO(group);
		}
	}
	
	public GroupBO getGroupByCode(String code) {
		// A null list returns null. An empty list returns a GroupBO wrapping null. Otherwise the
		// first match is wrapped.
		List<Group> group = (List<Group>)this.daoModule.findByNamedQuery("Group.getByCode", new Object[] {code});
		if (group == null) {
			return null;
		} else {
			if (group.size()<1){
				return new GroupBO(null);
			}else{
				return new GroupBO(group.get(0));
			}
		}
	}
	
	/**
	 * Both groups must exist. The target must not be the group itself or one of its descendants,
	 * and the caller needs permission on both groups. Only then is the parent changed.
	 */
	public void moveGroup(String groupId, String toGroupId) {
		GroupBO groupBO = getGroupById(groupId);
		if (groupBO == null) {
			throw (new BOFException(UserManagerErrorCode.NOT_EXIST_GROUP));
		}
		GroupBO toGroupBO = getGroupById(toGroupId);
		if (toGroupBO == null) {
			throw (new BOFException(UserManagerErrorCode.NOT_EXIST_GROUP));
		}
		Group parentGroup = toGroupBO.toGroup();
		// Walks up from the target. If the walk reaches groupId, the move would create a cycle.
		// For example, moving A under its child B finds A in B's chain.
		while (parentGroup != null) {
			if (parentGroup.getId().equals(groupId)) {
				throw (new BOFException(UserManagerErrorCode.CATALOG_MOVE_ELEMENT_TO_CHILD));
			}
			parentGroup = GroupBO.getParentGroup(parentGroup);
		}
		assertCanOperateGroup(groupId, true);
		assertCanOperateGroup(toGroupId, true);
		try {
			GroupBO.setParentGroup(groupBO.toGroup(), toGroupBO.toGroup());
		}catch(Exception e) {
			// Any failure while setting the parent is wrapped in MOVE_GROUP_FAIL, with the cause
			// kept.
			throw (new BOFException(UserManagerErrorCode.MOVE_GROUP_FAIL, e));
		}
	}
	
	public boolean isExistRoleName(String roleName) {
		if (roleName != null && !roleName.equals("")) {
			if (this.daoModule.findByNamedQueryUnique("Role.getByName", new Object[] {roleName}) != null) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public boolean isExistRoleAlias(String roleAlias){
		return this.daoModule.findByNamedQueryUnique("Role.getByAlias", new Object[]{roleAlias}) != null;
	}
	
	public boolean isExistRole(String roleId) {
		if (roleId != null && !roleId.equals("")) {
			if (this.daoModule.load(Role.class.getName(), roleId) != null) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public List<Group> getAllGroups() {
		return (List<Group>)this.daoModule.findAllOrderByName(Group.class.getName());
	}
	
	public List<Role> getAllRoles() {
		return (List<Role>)this.daoModule.findAllOrderByName(Role.class.getName());
	}
	
	public List<User> getAllUsers() {
		return (List<User>)this.daoModule.findAllOrderByName(User.class.getName());
	}
	
	public RoleBO getRoleById(String roleId) {
		// A role from another system id is treated as not found and returns null.
		String systemId = UserManagerModule.getInstance().getSystemId();
		Role role = (Role)this.daoModule.load(Role.class.getName(), roleId);
		if (role == null) {
			return null;
		} else {
			if (role.getSystemId().equals(systemId)){
				return new RoleBO(role);
			}else{
				return null;
			}
		}
	}
	
	public RoleBO getRoleByName(String roleName) {
		Role role = (Role)this.daoModule.findByNamedQueryUnique("Role.getByName", new Object[] {roleName});
		if (role == null) {
			return null;
		} else {
			return new RoleBO(role);
		}
	}
	
	/**
	 * The name must be non-empty and unused, and the alias unused, before the group lookup and
	 * permission check. The new role records its creator group and the module's system id.
	 */
	public RoleBO createRole(String roleName, String roleAlias, String roleDesc, String groupId) {
		if (roleName != null && !roleName.equals("")) {
			if (isExistRoleName(roleName)) {
				throw (new BOFException(UserManagerErrorCode.ROLE_NAME_EXIST));
			} else if(isExistRoleAlias(roleAlias)){
				throw (new BOFException(UserManagerErrorCode.ROLE_ALIAS_EXIST));
			} else {
				Group parentGroup = UserManagerModule.getInstance().getGroupById(groupId);
				assertCanOperateGroup(groupId, true);
				Role role = new Role();
				role.setId(UUIDGenerator.generate());
				role.setName(roleName);
				role.setAlias(roleAlias);
				role.setDesc(roleDesc);
				role.setCreatorGroup(parentGroup);
				role.setSystemId(UserManagerModule.getInstance().getSystemId());
			
				// The new role is added to the creator group's in-memory list when that list
				// exists, so the group reflects the role without reloading.
				if (parentGroup.getCreatedRoles() != null) {
					parentGroup.getCreatedRoles().add(role);
				}
				daoModule.save(role);
			
				return new RoleBO(role);
			}
		} else {
			throw (new BOFException(UserManagerErrorCode.ROLENAME_IS_NULL));
		}
	}
	
	/**
	 * Refuses empty, unknown and built-in ids, then checks role permission before removing
	 * relations and the role.
	 */
	public void deleteRole(String roleId) {
		if (roleId != null && !roleId.equals("")) {
			Role role = (Role)daoModule.load(Role.class.getName(), roleId);
			if (role == null) {
				throw (new BOFException(UserManagerErrorCode.NOT_EXIST_ROLE));
			} else if (UUIDGenerator.isBuiltIn(roleId)) {
				throw (new BOFException(UserManagerErrorCode.CANNOT_DELETE_BUILTIN_ROLE));
			} else {
				assertCanOperateRole(roleId);
				deleteRole(role);
			}
		} else {
			throw (new BOFException(UserManagerErrorCode.NOT_EXIST_ROLE));
		}
	}
	
	private void deleteRole(Role role) {
		deleteRoleRelations(role);
		this.daoModule.delete(role);
	}

	/**
	 * Clears every association that points at the role: group-to-role links, which are deleted,
	 * each assigned user's role list, and the creator group's created roles. Each changed owner is
	 * updated.
	 */
	private void deleteRoleRelations(Role role) {
		List<GroupToRole> groupToRoleList = role.getGroupToRole();
		if (groupToRoleList != null && groupToRoleList.size() > 0) {
			for (GroupToRole groupToRole : groupToRoleList) {

				List<Role> createdRoles = groupToRole.getGroup().getCreatedRoles();
				Group group = groupToRole.getGroup();
				group.getGroupToRole().remove(groupToRole);
				this.daoModule.update(group);
				this.daoModule.delete(groupToRole);

				if (createdRoles != null) {
					createdRoles.remove(groupToRole.getRole());
				}
			}
		}
		List<User> userList = role.getAssignedUsers();	
		if (userList != null && userList.size() > 0) {
			for (User user : userList) {
				List<Role> roleList = user.getAssignedRolesFiltered();			
				roleList.remove(role);	
				user.setAssignedRoles(roleList);
				this.daoModule.update(user);
			}
		}
		Group group = role.getCreatorGroup();
		if (group != null) {
			group.getCreatedRoles().remove(role);
			this.daoModule.update(group);
		}		
	}
	
	/**
	 * Admins and group admins of the root group always pass. Other levels, except GROUPADMINS, are
	 * refused. A group admin with an empty groupId is refused. Otherwise, with isDealThisGroup
	 * set, the group admin passes when groupId is one of their own groups. They also pass when
	 * isGroupAccessibleOfCurUser accepts groupId, but that check only runs if they belong to at
	 * least one group.
	 */
	protected void assertCanOperateGroup(String groupId, boolean isDealThisGroup) {
		if (this.stateModule.getCurrentUser() == null) {
			throw new BOFException(CommonErrorCode.SESSION_INVALID);
		} else {
			UserBO currentUser = new UserBO((User)this.stateModule.getCurrentUser());
			UserLevel userLevel = currentUser.getUserLevel();
			if (userLevel == UserLevel.ADMINS) {
				return;
			} else if (userManagerModule.isGroupAdminOfRootGroup(currentUser.getId())) {
				return;
			} else if (userLevel != UserLevel.GROUPADMINS) {
				throw new BOFException(UserManagerErrorCode.NO_PERMISSION);
			} else {
				// With a null groupId this test does not match, so an empty string is the only
				// value refused here.
				if ("".equals(groupId)) {
					throw new BOFException(UserManagerErrorCode.NO_PERMISSION);
				}
				List<Group> groupList = currentUser.getParentGroup();
				if (groupList != null && groupList.size() > 0) {
					for (Group group : groupList) {
						if (isDealThisGroup) {
							if (groupId.equals(group.getId())) {
								return;
							}
						}
						if (userManagerModule.isGroupAccessibleOfCurUser(groupId)) { 
							return;
						}
					}
				}
				throw new BOFException(UserManagerErrorCode.NO_PERMISSION);
			}
		}
	}
	
	/**
	 * Follows the same level rules as assertCanOperateGroup. A group admin may never operate on
	 * their own account, and passes only when one of the target user's groups is accessible to
	 * them.
	 */
	protected void assertCanOperateUser(String userId) {
		if (this.stateModule.getCurrentUser() == null) {
			throw new BOFException(CommonErrorCode.SESSION_INVALID);
		} else {
			UserBO currentUser = new UserBO((User)this.stateModule.getCurrentUser());
			UserLevel userLevel = currentUser.getUserLevel();
			if (userLevel == UserLevel.ADMINS) {
				return;
			} else if (userManagerModule.isGroupAdminOfRootGroup(currentUser.getId())) {
				return;
			} else if(userLevel != UserLevel.GROUPADMINS) {
				throw new BOFException(UserManagerErrorCode.NO_PERMISSION);
			} else {
				if (userId.equals(currentUser.getId())) {
					throw new BOFException(UserManagerErrorCode.NO_PERMISSION);
				}
				List<Group> pgroupList = this.getUserById(userId).getParentGroup();
				if (pgroupList != null && pgroupList.size() > 0) {
					for (Group group : pgroupList) {
						if (userManagerModule.isGroupAccessibleOfCurUser(group.getId())) {
							return;
						}
					}
				}
				throw new BOFException(UserManagerErrorCode.NO_PERMISSION);
			}
		}
	}
	
	/**
	 * A group admin passes only when roleId is among the roles from getDescendCreatedRoles for one
	 * of their own groups. Admins and root-group admins pass outright.
	 */
	protected void assertCanOperateRole(String roleId) {
		if (this.stateModule.getCurrentUser() == null) {
			throw new BOFException(CommonErrorCode.SESSION_INVALID);
		} else {
			UserBO currentUser = new UserBO((User)this.stateModule.getCurrentUser());
			UserLevel userLevel = currentUser.getUserLevel();
			if (userLevel == UserLevel.ADMINS) {
				return;
			} else if (userManagerModule.isGroupAdminOfRootGroup(currentUser.getId())) {
				return;
			} else if (userLevel != UserLevel.GROUPADMINS){
				throw new BOFException(UserManagerErrorCode.NO_PERMISSION);
			} else {
				List<Group> pgroupList = currentUser.getParentGroup();
				if (pgroupList != null && pgroupList.size() > 0) {
					for (Group group : pgroupList) {
						List<Role> rList = new GroupBO(group).getDescendCreatedRoles();
						if (rList != null && rList.size() > 0) {
							for(Role r : rList) {
								if (r.getId().equals(roleId)) {
									return ;
								}
							}
						}
					}
				}
				throw new BOFException(UserManagerErrorCode.NO_PERMISSION);
			}
		}	
	}
	
	/**
	 * Makes the role's users exactly the listed ids, except that built-in users already on the
	 * role are kept. For example, if the role has A and B and the list is [B, C], then C is added,
	 * B is kept and A is removed. A built-in id that is not yet on the role throws.
	 */
	public void addUsersToRole(String roleId, List<String> userIdList) {
		Role role = (Role)daoModule.load(Role.class.getName(), roleId);
		if (role == null)
			throw new BOFException(UserManagerErrorCode.NOT_EXIST_ROLE);

		List<User> userList = role.getAssignedUsers();
		if (userList == null) {
			userList = new ArrayList<User>();
			role.setAssignedUsers(userList);
		}
		// A snapshot of the current users. Every listed user is taken off it, so what remains are
		// the users to drop.
		List<User> needRemove = new ArrayList<User>(userList);

		for (String userId : userIdList) {				
			User user = (User)daoModule.load(User.class.getName(), userId);

			//不能修改builtin账号的相关权限
			if (isBuiltIn(userId) && !needRemove.contains(user)){
				throw (new BOFException(UserManagerErrorCode.CANNOT_CHANGED_BUILTIN_USER_ROLE));				
			}						

			if (user.getAssignedRoles() == null) {
				List<Role> roleList = new ArrayList<Role>();
				user.setAssignedRoles(roleList);
			}
			// The link is added on both sides only when it is missing, so duplicate ids in the
			// list add nothing twice.
			if (!user.getAssignedRoles().contains(role)) {
				user.getAssignedRoles().add(role);
				this.daoModule.update(user);
			}
			if (!userList.contains(user)) {
				userList.add(user);
			}
			needRemove.remove(user);
		}

		for (User user:needRemove)
		{
			//不能修改builtin账号的相关权限
			if (!isBuiltIn(user.getId())) {
				user.getAssignedRoles().remove(role);
				role.getAssignedUsers().remove(user);
				this.daoModule.update(user);
			}
		}

		// The role is saved once, after all user changes.
		daoModule.update(role);
	}
}
