/*
 * Declares the services of the user manager module. They cover login and session state, then the
 * creation, lookup and search of users, groups, departments, roles, functions and hierarchies, the
 * links among them, extension attributes and group expressions. Entities are named by String ids
 * and handed back as bof.user interface types. Write methods answer with a boolean, except the
 * creates of users, groups, departments, roles and hierarchies, which return a String.
 */
package bof.usermanager;

import bof.framework.IModule;
import bof.user.IDepartment;
import bof.user.IExtensionAttribute;
import bof.user.IFunction;
import bof.user.IGroup;
import bof.user.IHierarchy;
import bof.user.IRole;
import bof.user.IUser;
import bof.usermanager.auth.UserInfo;
import bof.util.UserLevel;

import java.util.List;
import java.util.Map;

/**
 * 用户管理模块接口: the services the framework and its clients call on the user manager module.
 */
@SuppressWarnings("rawtypes")
public interface IUserManagerModule extends IModule {
	/**
	 * Takes a system id as well as the name and password. UserBO compares each role's system id
	 * with getSystemId, and Function.getRootFunctions binds one.
	 */
	boolean loginFor(String user, String password, String systemId);

	boolean logout();

	boolean isLogged();

	String getSystemId();

	UserInfo getLocalUserInfo(String user, String password);

	/**
	 * Raw Map. Example walks its entries and names the lists, roles of groups, groups and
	 * functions it finds among the values.
	 */
	Map getMyAccountInfo();

	List<String> getLicenses();

	IUser getCurrentUser();

	/**
	 * UserBO's counterpart checks for the admin role first and gives ADMINS, GROUPADMINS or USERS.
	 */
	UserLevel getCurUserLevel();

	String createUser(String parentGroupId, String userName, String userAlias, String desc, String password, boolean isEnabled);

	/**
	 * Same fields as UserBO.update, which stores isEnabled as "1" or "0".
	 */
	boolean updateUser(String userId, String alias, String desc, String password, boolean isEnabled);

	boolean deleteUser(String userId);

	boolean moveUserFromGroup(String userId, String fromGroupId);

	User getUserById(String id);

	User getUserByName(String name);

	/**
	 * Unlike loginFor and getLocalUserInfo, this takes a parameter named encryptPassword. UserBO
	 * stores passwords as an MD5 hex digest.
	 */
	User getUserByNameAndPassword(String name, String encryptPassword);

	boolean isEnabledUser(String userId);

	List<? extends IUser> searchAllUsers(String name);

	/**
	 * fromIndex and toIndex give a range of the matches of name. getMatchUsersNumber takes the
	 * same name without a range.
	 */
	List<? extends IUser> searchUsers(String name, int fromIndex, int toIndex);

	/**
	 * Each InCurUser variant mirrors the parameters of its plain counterpart.
	 */
	List<? extends IUser> searchUsersInCurUser(String name, int fromIndex, int toIndex);

	int getMatchUsersNumber(String name);

	int getMatchUsersNumberInCurUser(String name);

	boolean isDefaultGroupAdminOfUser(String userId);

	boolean assertCurrentUserCanOperateUser(String userId);

	String getPassword(String userName);

	String createGroup(String parentGroupId, String groupName, String groupAlias, String desc);

	boolean updateGroup(String groupId, String groupAlias, String desc);

	boolean deleteGroup(String groupId);

	IGroup getRootGroup();

	Group getGroupById(String id);

	IGroup getGroupByName(String name);

	/**
	 * Takes createGroup's parameters plus a departmentCode, the value getDepartmentByCode looks up
	 * by.
	 */
	String createDepartment(String parentGroupId, String groupName, String groupAlias, String desc, String departmentCode);

	boolean updateDepartment(String groupId, String groupAlias, String desc, String departmentCode);

	boolean deleteDepartment(String groupId);

	List<? extends IDepartment> getRootDepartments();

	/**
	 * Returns one IDepartment, while getRootDepartments returns a list.
	 */
	IDepartment getRootDepartmentsInCurHierarchy();

	IDepartment getDepartmentById(String id);

	IDepartment getDepartmentByName(String name);

	IDepartment getDepartmentByCode(String code);

	List<? extends IDepartment> searchAllDepartments(String key);

	List<? extends IDepartment> searchDepartments(String key, int fromIndex, int toIndex);

	int getMatchDepartmentsNumber(String key);

	List<? extends IDepartment> searchDepartmentsInCurUser( String key, int fromIndex, int toIndex);

	int getMatchDepartmentsNumberInCurUser(String key);

	boolean isGroupAccessibleOfCurUser(String depId);

	boolean moveDepartment(String groupId, String toGroupId);

	/**
	 * A role is created with a groupId. UserBO.getGrantableRoles offers a group administrator the
	 * roles that GroupBO.getDescendCreatedRoles returns for the administrator's groups.
	 */
	String createRole(String roleName, String roleAlias, String desc, String groupId);

	boolean updateRole(String roleId, String roleAlias, String desc);

	boolean deleteRole(String roleId);

	Role getRoleById(String id);

	IRole getRoleByName(String name);

	List<? extends IRole> searchAllRoles(String name);

	List<? extends IRole> searchRoles(String name, int fromIndex, int toIndex);

	List<? extends IRole> searchRolesInCurUser(String name, int fromIndex, int toIndex);

	int getMatchRolesNumber(String name);

	int getMatchRolesNumberInCurUser(String name);

	/**
	 * The one create that takes its id from the caller and returns a boolean. parentFuncId names
	 * the parent in the tree that Function.parentFunction forms.
	 */
	boolean createFunction(String funcId, String parentFuncId, String funcName, String funcAlias, String funcDesc);

	boolean updateFunction(String funcId, String funcAlias, String funcDesc);

	boolean deleteFunction(String funcId);

	/**
	 * Takes no system id, though the Function.getRootFunctions query binds one.
	 */
	List<? extends IFunction> getRootFunctions();

	List<? extends IFunction> getRootFunctionsOfCurrentUser();

	IFunction getParentFunction(String funcId);

	List<? extends IFunction> getSubFunctions(String funcId);

	List<? extends IFunction> getSubFunctionsOfCurrentUser(String funcId);

	List<? extends IFunction> getAllFunctions();

	List<? extends IFunction> getFunctionsOfRole(String roleId);

	List<? extends IUser> getUsersOfGroup(String groupId);

	List<? extends IGroup> getGroupsOfUser(String userId);

	/**
	 * UserBO's counterpart adds new groups with the default flag off, so they are marked default
	 * only through setDefaultGroups.
	 */
	boolean assignGroupsToUser(String userId, List<String> groupIdList);

	List<String> getDefaultGroups(String userId);

	/**
	 * In UserBO, ids in the list that are not among the user's groups are ignored.
	 */
	boolean setDefaultGroups(String userId, List<String> defaultGroups);

	List<? extends IGroup> getGrantableGroupsOfCurrentUser();

	boolean assignUsersToGroup(String groupId, List<String> userIdList);

	List<? extends IUser> getGrantableUsersOfDepartment(String departmentId);

	List<? extends IGroup> getRootGrantableGroupsOfCurrentUser();

	List<? extends IGroup> getGroupsOfRole(String roleId);

	List<? extends IUser> getUsersOfDepartment(String groupId);

	List<? extends IDepartment> getDepartmentsOfUserInCurHier(String userId);

	List<? extends IDepartment> getDepartmentsOfUserInCurUser(String userId);

	List<? extends IDepartment> getDepartmentsOfUser(String userId);

	List<? extends IDepartment> getAllDepartmentsOfUser(String userId);

	List<? extends IDepartment> getDepartmentsOfCurrentUser();

	boolean assignDepartmentsToUser(String userId, List<String> departmentIdList);

	List<String> getDefaultDepartments(String userId);

	boolean setDefaultDepartments(String userId, List<String> defaultDepartments);

	/**
	 * hierId is matched, in UserBO.getDefaultGroup, against the nodes' hierarchy ids, which hold
	 * the hierarchy's name.
	 */
	IDepartment getDefaultDepartment(String userId, String hierId);

	List<? extends IRole> getAssignedRolesOfUser(String userId);

	/**
	 * In the list UserBO.getAllRolesList builds, the first entry has a null group and holds the
	 * user's own roles with descend false.
	 */
	List<? extends IRolesOfGroup> getAllRolesOfUserForClient(String userId);

	List<? extends IRole> getInheritedRolesOfUser(String userId);

	/**
	 * UserBO.getAllRoles lists the user's own roles before the inherited ones and drops repeats
	 * through a LinkedHashSet.
	 */
	List<? extends IRole> getAllRolesOfUser(String userId);

	boolean assignRolesToUser(String userId, List<String> roleIdList);

	boolean assignUsersToRole(String roleId, List<String> userIdList);

	List<? extends IUser> getCurUsersOfRole(String roleId);

	List<? extends IUser> getUsersOfRole(String roleId);

	List<? extends IRole> getCreatedRolesOfCurrentUser();

	List<? extends IGroup> getSubGroups(String groupId);

	IGroup getParentGroup(String groupId);

	/**
	 * Each IRoleForGroup brings the descend flag that GroupToRole stores; RoleForGroup is the
	 * ready implementation.
	 */
	boolean assignRolesToGroup(String groupId, List<IRoleForGroup> roleForGroupList);

	boolean assignGroupsToRole(String roleId, List<String> departmentIdList);

	/**
	 * Returns IRoleForGroup so each role comes back with its descend flag. The inherited, union
	 * and all variants return plain IRole.
	 */
	List<? extends IRoleForGroup> getAssignedRolesOfGroup(String groupId);

	List<? extends IRole> getInheritedRolesOfGroup(String groupId);

	List<? extends IRole> getUnionRolesOfGroup(String groupId);

	List<? extends IRole> getAllRolesOfGroup(String groupId);

	List<? extends IRole> getCreatedRolesOfGroup(String groupId);

	List<? extends IDepartment> getSubDepartments(String groupId);

	IDepartment getParentDepartment(String groupId);

	boolean assignRolesToDepartment(String groupId, List<IRoleForGroup> roleForGroupList);

	boolean assignDepartmentsToRole(String roleId, List<String> departmentIdList);

	List<? extends IRoleForGroup> getAssignedRolesOfDepartment(String groupId);

	List<? extends IRole> getInheritedRolesOfDepartment(String groupId);

	List<? extends IRole> getUnionRolesOfDepartment(String groupId);

	List<? extends IFunction> getFunctionsByRoleId(String roleId);

	boolean setFunctionsOfRole(String roleId, List<String> functionList);

	/**
	 * UserBO.isAdmin and isGroupAdmin look for the role ids ADMINS and GROUPADMINS among all of a
	 * user's roles, inherited ones included.
	 */
	boolean isAdmin(String userId);

	boolean isGroupAdmin(String userId);

	boolean isGroupAdminOfRootGroup(String userId);

	boolean isCurrentUserAdmin();

	boolean assertCurrentUserCanUpdateRole(String roleId);

	boolean canCurrentUserOperateUserManager();

	List<Boolean> groupIsDescend(String groupId);

	List getSubGroupsAndUsers(String groupId);

	List<? extends IHierarchy> getAllHierarchy();

	String createHierarchy(String hierName, String hierAlias, String hierDesc);

	Hierarchy getHierarchyById(String id);

	boolean deleteHierarchy(String id);

	boolean updateHierarchy(String hierId, String hierAlias, String hierDesc);

	/**
	 * UserBO reads the current hierarchy through the state module and uses its name, not its id,
	 * to match nodes.
	 */
	String getCurrentHierarchyId();

	void setCurrentHierarchyId(String hierId);

	/**
	 * Each attribute is a key with a value and a longValue. The same shape repeats for groups and
	 * departments, and remove and get take the key alone.
	 */
	boolean addUserAttribute(String userId, String key, String value, String longValue);

	boolean removeUserAttribute(String userId, String key);

	boolean updateUserAttribute(String userId, String key, String value, String longValue);

	List<? extends IExtensionAttribute> getAllUserAttributes(String userId);

	IExtensionAttribute getUserAttribute(String userId, String key);

	boolean addGroupAttribute(String groupId, String key, String value, String longValue);

	boolean removeGroupAttribute(String groupId, String key);

	boolean updateGroupAttribute(String groupId, String key, String value, String longValue);

	List<? extends IExtensionAttribute> getAllGroupAttributes(String groupId);

	IExtensionAttribute getGroupAttribute(String groupId, String key);

	boolean addDepartmentAttribute(String departmentId, String key, String value, String longValue);

	boolean removeDepartmentAttribute(String departmentId, String key);

	boolean updateDepartmentAttribute(String departmentId, String key, String value, String longValue);

	List<? extends IExtensionAttribute> getAllDepartmentAttributes( String departmentId);

	IExtensionAttribute getDepartmentAttribute(String departmentId, String key);

	/**
	 * Takes no type, while the GroupExp.deleteByUserid query binds a user id and a type.
	 */
	void deleteGroupExpByUserId(String userid);

	boolean addGroupExpByList(String userid,List<List<String>> list);

	/**
	 * No type is passed; the GroupExp class names DATALIMIT as the type that limits what a user
	 * sees.
	 */
	GroupExp getDataLimitGroupExp(String userid,String groupid);

	/**
	 * These three take no filter, unlike the search methods, which take a name or key.
	 */
	List<? extends IGroup> getAllGroups();

	List<? extends IRole> getAllRoles();

	List<? extends IUser> getAllUsers();
}
