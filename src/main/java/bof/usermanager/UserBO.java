package bof.usermanager;

import bof.BOFException;
import bof.repository.IDAOModule;
import bof.user.IRole;
import bof.util.UUIDGenerator;
import bof.util.UserLevel;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;

/***
 * UserBO为每个User业务对象的实例. The password is kept as the MD5 hex digest of the plain text, and
 * writes are persisted through the DAO module taken from the UserManagerModule singleton.
 */
public class UserBO {

	private User user;
	private IDAOModule daoModule;

	public UserBO(User user) {
		this.user = user;
		UserManagerModule userManagerModule = UserManagerModule.getInstance();
		this.daoModule = userManagerModule.daoModule;
	}

	public User toUser() {
		return this.user;
	}

	public String getId() {
		return user.getId();
	}

	public String getName() {
		return user.getName();
	}

	public String getAlias() {
		return user.getAlias();
	}

	public String getDesc() {
		return user.getDesc();
	}

	public String getPassword() {
		return user.getPassword();
	}

	public boolean isEnabled() {
		return user.isEnabled();
	}

	private void update() {
		this.daoModule.update(user);
	}

	/**
	 * The alias and desc are taken as given; a null password leaves it unchanged.
	 */
	public void update(String alias, String desc, String password, boolean isEnabled) {
		user.setAlias(alias);
		user.setDesc(desc);
		if (password != null)
			setPassword(password);
		user.setEnabled(isEnabled ? "1" : "0");
		update();
	}

	/**
	 * Keeps the digest of the plain password; a null password is kept as null and never matches.
	 */
	public void setPassword(String password) {
		user.setPassword(password == null ? null : encrypt(password));
	}

	public boolean isPasswordValidate(String password) {
		return password != null && encrypt(password).equals(user.getPassword());
	}

	public void changePassword(String oldPassword, String newPassword) {
		if (!isPasswordValidate(oldPassword))
			throw new BOFException(UserManagerErrorCode.OLD_WRONG_PASSWORD);
		setPassword(newPassword);
		update();
	}

	private static String encrypt(String password) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private List<GroupToUser> getGroupToUserList() {
		if (user.getGroupToUserList() == null)
			user.setGroupToUserList(new ArrayList<GroupToUser>());
		return user.getGroupToUserList();
	}

	/**
	 * The groups of the user in all hierarchies.
	 */
	public List<Group> getParentGroup() {
		getGroupToUserList();
		return user.getAssignedGroups();
	}

	/**
	 * The groups of the user that have a node in the current hierarchy.
	 */
	public List<Group> getParentGroupInCurHierarchy() {
		String hierId = UserManagerModule.getInstance().getStateModule().getCurrentHierarchy().getName();
		List<Group> result = new ArrayList<Group>();
		for (Group group : getParentGroup()) {
			if (isInHierarchy(group, hierId))
				result.add(group);
		}
		return result;
	}

	private static boolean isInHierarchy(Group group, String hierId) {
		if (group.getHierarchyNodes() != null) {
			for (HierarchyNode node : group.getHierarchyNodes()) {
				if (hierId.equals(node.getHierarchyId()))
					return true;
			}
		}
		return false;
	}

	public void addUserToGroup(String groupId) {
		addUserToGroup(groupId, false);
	}

	/**
	 * Adds the user to the group unless it is in it already.
	 */
	public void addUserToGroup(String groupId, boolean isDefault) {
		Group group = (Group) daoModule.load(Group.class.getName(), groupId);
		if (group == null)
			throw new BOFException(UserManagerErrorCode.NOT_EXIST_GROUP);
		for (GroupToUser gtu : getGroupToUserList()) {
			if (gtu.getGroup().equals(group))
				return;
		}
		GroupToUser gtu = new GroupToUser();
		gtu.setId(UUIDGenerator.generate());
		gtu.setUser(user);
		gtu.setGroup(group);
		gtu.setDefault(isDefault);
		getGroupToUserList().add(gtu);
		daoModule.save(gtu);
	}

	/**
	 * A built-in user's groups are changed only with force.
	 */
	public void setAssignedGroups(List<String> groupIdList, boolean force) {
		if (!force && UUIDGenerator.isBuiltIn(getId()))
			throw new BOFException(UserManagerErrorCode.CANNOT_CHANGED_BUILTIN_USER_GROUP);
		doSetAssignedGroups(groupIdList);
	}

	/**
	 * Makes the user's groups those of the list; the groups it keeps keep their default flag.
	 */
	public void doSetAssignedGroups(List<String> groupIdList) {
		for (GroupToUser gtu : new ArrayList<GroupToUser>(getGroupToUserList())) {
			if (!groupIdList.contains(gtu.getGroup().getId())) {
				getGroupToUserList().remove(gtu);
				daoModule.delete(gtu);
			}
		}
		for (String groupId : groupIdList)
			addUserToGroup(groupId, false);
	}

	public List<String> getDefaultGroups() {
		List<String> result = new ArrayList<String>();
		for (GroupToUser gtu : getGroupToUserList()) {
			if (gtu.isDefault())
				result.add(gtu.getGroup().getId());
		}
		return result;
	}

	/**
	 * Marks the user's groups in the list as its default groups, and its other groups as not.
	 */
	public void setDefaultGroups(List<String> defaultGroups) {
		for (GroupToUser gtu : getGroupToUserList())
			gtu.setDefault(defaultGroups.contains(gtu.getGroup().getId()));
		update();
	}

	/**
	 * The default group of the user in the hierarchy, or null when it has none there.
	 */
	public Group getDefaultGroup(String hierId) {
		for (GroupToUser gtu : getGroupToUserList()) {
			if (gtu.isDefault() && isInHierarchy(gtu.getGroup(), hierId))
				return gtu.getGroup();
		}
		return null;
	}

	/**
	 * The roles given to the user itself in the current system.
	 */
	public List<Role> getAssignedRoles() {
		List<Role> roles = user.getAssignedRolesFiltered();
		return roles == null ? new ArrayList<Role>() : roles;
	}

	/**
	 * Makes the user's roles in the current system those of the list; roles of other systems stay.
	 * Every id is checked before anything changes, and each role's users are kept in step.
	 */
	public void setAssignedRoles(List<String> roleIdList) {
		List<Role> newRoles = new ArrayList<Role>();
		for (String roleId : roleIdList) {
			Role role = (Role) daoModule.load(Role.class.getName(), roleId);
			if (role == null)
				throw new BOFException(UserManagerErrorCode.NOT_EXIST_ROLE);
			newRoles.add(role);
		}
		List<Role> roles = user.getAssignedRoles();
		if (roles == null) {
			roles = new ArrayList<Role>();
			user.setAssignedRoles(roles);
		}
		for (Role role : getAssignedRoles()) {
			if (!newRoles.contains(role)) {
				roles.remove(role);
				role.getAssignedUsers().remove(user);
			}
		}
		for (Role role : newRoles) {
			if (!roles.contains(role)) {
				roles.add(role);
				role.getAssignedUsers().add(user);
			}
		}
		update();
	}

	/**
	 * The roles the user has through its groups: each group's own roles and those its ancestors
	 * pass down.
	 */
	public List<Role> getInheritRoles() {
		Collection<Role> roles = new LinkedHashSet<Role>();
		for (Group group : getParentGroup()) {
			for (IRole role : new GroupBO(group).getAllRoleList())
				roles.add((Role) role);
		}
		return new ArrayList<Role>(roles);
	}

	/**
	 * The user's own roles, then the ones it inherits, each once.
	 */
	public List<Role> getAllRoles() {
		Collection<Role> roles = new LinkedHashSet<Role>(getAssignedRoles());
		roles.addAll(getInheritRoles());
		return new ArrayList<Role>(roles);
	}

	/**
	 * Where the roles come from: first the user's own roles (with no group), then for each of the
	 * user's groups the group's roles and those of its ancestors that pass down.
	 */
	public List<RolesOfGroup> getAllRolesList() {
		List<RolesOfGroup> result = new ArrayList<RolesOfGroup>();
		List<RoleForGroup> ownRoles = new ArrayList<RoleForGroup>();
		for (Role role : getAssignedRoles())
			ownRoles.add(new RoleForGroup(role, false));
		result.add(new RolesOfGroup(null, ownRoles));
		for (Group group : getParentGroup())
			result.addAll(new GroupBO(group).getAllRoles());
		return result;
	}

	/**
	 * The functions of all the user's roles, each once.
	 */
	public Collection<Function> getFuncList() {
		Collection<Function> funcs = new LinkedHashSet<Function>();
		for (Role role : getAllRoles()) {
			if (role.getAssignedFunctions() != null)
				funcs.addAll(role.getAssignedFunctions());
		}
		return funcs;
	}

	private boolean hasRole(String roleId) {
		for (Role role : getAllRoles()) {
			if (role.getId().equals(roleId))
				return true;
		}
		return false;
	}

	public boolean isAdmin() {
		return hasRole("ADMINS");
	}

	public boolean isGroupAdmin() {
		return hasRole("GROUPADMINS");
	}

	public UserLevel getUserLevel() {
		if (isAdmin())
			return UserLevel.ADMINS;
		if (isGroupAdmin())
			return UserLevel.GROUPADMINS;
		return UserLevel.USERS;
	}

	/**
	 * The roles the user may give: every role of the current system for an administrator or an
	 * administrator of the root department, the roles created in its groups and their sub groups for
	 * a group administrator, none for other users.
	 */
	public List<Role> getGrantableRoles() {
		UserManagerModule userManagerModule = UserManagerModule.getInstance();
		List<Role> result = new ArrayList<Role>();
		UserLevel level = getUserLevel();
		if (level == UserLevel.ADMINS || userManagerModule.isGroupAdminOfRootGroup(getId())) {
			for (Role role : UserManager.getInstance().getAllRoles()) {
				if (userManagerModule.getSystemId().equals(role.getSystemId()))
					result.add(role);
			}
		} else if (level == UserLevel.GROUPADMINS) {
			for (Group group : getParentGroup()) {
				for (Role role : new GroupBO(group).getDescendCreatedRoles()) {
					if (!result.contains(role))
						result.add(role);
				}
			}
		}
		return result;
	}
}
