/*
 * Manages users, groups, departments, roles, functions, hierarchies and their extension
 * attributes, and handles login state, on behalf of the rest of the system. User, group and role
 * create, update and delete calls delegate to UserManager business objects, refresh a metadata
 * category resource when metadataModule is set, append an operation log entry, and then call each
 * notifier class listed in the framework XML configuration. Read calls combine session state from
 * stateModule (current user, session, hierarchy, system id) with named queries on daoModule.
 * activate must run before other calls because it registers the persistent classes, loads the
 * configuration and creates the securityService that login and role-function calls use. The
 * "InCurUser" variants narrow results through isGroupAccessibleOfCurUser unless the caller is a
 * system admin or an admin of the root group.
 */
package bof.usermanager;

import bof.BOFException;
import bof.config.ISystemConfigService;
import bof.framework.IFramework;
import bof.framework.IFrameworkAware;
import bof.framework.IModule;
import bof.metadata.IMetadataModule;
import bof.metadata.assist.CategoryResource;
import bof.repository.IDAOModule;
import bof.repository.IOperationLogModule;
import bof.state.IStateModule;
import bof.user.IDepartment;
import bof.user.IExtensionAttribute;
import bof.user.IFunction;
import bof.user.IGroup;
import bof.user.IHierarchy;
import bof.user.IRole;
import bof.user.IUser;
import bof.usermanager.auth.IUserManagerNotifier;
import bof.usermanager.auth.UserInfo;
import bof.util.CommonErrorCode;
import bof.util.StringUtil;
import bof.util.UUIDGenerator;
import bof.util.UserLevel;
import bof.util.XmlUtility;

import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One shared instance is exposed through getInstance; the collaborator fields are injected through
 * setters, and IFrameworkAware supplies the framework that activate and getNotifierList read
 * configuration from.
 */
public class UserManagerModule implements IUserManagerModule, IFrameworkAware {
	/**
	 * The plain password is written to the session before the login attempt, so it is stored even
	 * when the login fails; getCurrentUserPassword reads it back later.
	 */
	public boolean login(String user, String password) {
		stateModule.getSession().setAttribute(PASSWORD, password);
		return securityService.login(user, password);
	}
	
	/**
	 * Same as login, except that the check goes through the security service's database login
	 * path.
	 */
	public boolean loginFromDB(String user, String password){
		stateModule.getSession().setAttribute(PASSWORD, password);
		return securityService.loginFromDB(user, password);
	}
	
	/**
	 * The stored session password is reset to an empty string, because the caller supplies no
	 * password for the user being switched to.
	 */
	public boolean switchUser(String user){
		stateModule.getSession().setAttribute(PASSWORD, "");
		return securityService.switchUser(user);
	}

	/**
	 * The system id is written to the session after the login attempt whatever its outcome, so
	 * getSystemId reflects it even when passed is false.
	 */
	@Override
	public boolean loginFor(String user, String password, String systemId) {
		stateModule.getSession().setAttribute(PASSWORD, password);
		boolean passed = securityService.login(user, password);
		setSystemId(systemId);
		return passed;
	}

	@Override
	public boolean logout() {
		// The logout entry is written only while a user is still in the session, since the log
		// call needs the current user.
		if( this.getCurrentUser() != null )
			OperationLog.getInstance().addOperationLog(OperationType.LOGOUT, OperationType.LOGOUT.getMsg());
		
		// This is read before invalidate clears the session, so the return value says whether a
		// user was logged in before logout rather than after it.
		boolean isLogged = isLogged();
		stateModule.invalidate();

		return isLogged;
	}

	@Override
	public boolean isLogged() {
		return (stateModule.getCurrentUser() != null);
	}

	@Override
	public String getSystemId() {
		return stateModule.getSystemId();
	}

	@Override
	public UserInfo getLocalUserInfo(String user, String password) {
		return securityService.getLocalUserInfo(user, password);
	}
	
	/**
	 * Returns null when no user is logged in. Otherwise it fills a map with fixed keys:
	 * "groupsOfUser" holds every parent group including departments, "groupsToUser" only plain
	 * groups with an empty department code, and "allRolesOfUser" the roles together with the group
	 * each came from.
	 */
	@Override
	public Map getMyAccountInfo(){
		Map ret = new HashMap();
		IUser user = stateModule.getCurrentUser();
		if(user == null)
			return null;
		
		ret.put("userId", user.getId());
		ret.put("userName", user.getName());
		ret.put("userAlias", user.getAlias());
		List<? extends IGroup> groupsOfUser = getGroupsOfUserIntern(user.getId(),
				false);
		ret.put("groupsOfUser",groupsOfUser);
		List<? extends IGroup> groupsToUser = getGroupsOfUser(user.getId());
		ret.put("groupsToUser",groupsToUser);
		List<? extends IDepartment> departmentsToUser = getAllDepartmentsOfUser(user.getId());
		ret.put("departmentsToUser",departmentsToUser);
		List<? extends IRolesOfGroup> allRolesOfUserForClient = getAllRolesOfUserForClient(user.getId());
		ret.put("allRolesOfUser",allRolesOfUserForClient);
		List<? extends IFunction> allFunctionsList = getAllFunctionsOfCurrentUser();
		ret.put("allFunctionsOfCurrentUser",allFunctionsList);
		
		List<String> licenses = getLicenses();
		ret.put("licenses", licenses);
		return ret;
	}
	
	/**
	 * Returns null when no framework is set, and an empty list when no "rmi" module is registered.
	 * Any Throwable while reading the license map is swallowed and leaves the list empty. Callers
	 * such as getRootFunctions skip license filtering on null but deny every licensed function on
	 * an empty list.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<String> getLicenses() {
		List<String> licenses = new ArrayList<String>();
		if(framework == null)
			return null;
		IModule rmi = framework.getModule("rmi");
		if(rmi != null){
			try{
				licenses.addAll(framework.getFrameworkConfiguraion().getLicenseMap().keySet());
			}catch(Throwable e){
				
			}
		}
		
		return licenses;
	}

	@Override
	public IUser getCurrentUser() {
		return stateModule.getCurrentUser();
	}

	/**
	 * Wraps the session user in a UserBO so its level can be computed; a user must be logged in.
	 */
	@Override
	public UserLevel getCurUserLevel() {
		UserBO userBO = new UserBO((User) stateModule.getCurrentUser());
		if(userBO != null){
			return userBO.getUserLevel();
		}
		return null;
	}
	
	/**
	 * Throws NO_PERMISSION when the security service reports that the current user may not use the
	 * named function type; isCurUserFuncTypeAccessible below returns the same test as a boolean.
	 */
	public void assertCurFunctionAccessible(String name){
		if(!securityService.isFuncTypeAccessible(name))
			throw new BOFException(UserManagerErrorCode.NO_PERMISSION);
	}
	
	public boolean isCurUserFuncTypeAccessible(String name){
		return securityService.isFuncTypeAccessible(name);
	}

	/**
	 * Collects the functions of every role UserBO.getAllRoles reports for the current user and
	 * removes duplicates by id. Example: roles A with F1 and F2 and B with F2 and F3 give F1, F2
	 * and F3 once each, then FunctionComparator orders them.
	 */
	public List<? extends IFunction> getAllFunctionsOfCurrentUser() {
		UserBO userBO = new UserBO((User) stateModule.getCurrentUser());
		List<Role> rList = userBO.getAllRoles();
		Iterator<Role> it = rList.iterator();
		// The TreeSet compares by id only, so two Function objects with equal ids count as one and
		// the one added first is kept.
		TreeSet<Function> hs = new TreeSet<Function>(new Comparator<Function>(){
			@Override
			public int compare(Function o1, Function o2) {
				return o1.getId().compareTo(o2.getId());
			}
		});
		while(it.hasNext()){
		  Role r = it.next();
		  List<Function> fList = r.getAssignedFunctions();
		  hs.addAll(fList);
		}
		List<Function> result = new ArrayList<Function>();
		for(Function func : hs)
			result.add(func);
		Collections.sort(result, new FunctionComparator());
		return result;
	}
	
	/**
	 * UserBO.changePassword applies the change for the session user; the log entry and the
	 * notifier calls follow, and notifiers receive the new password as passed in.
	 */
	public void changePassword(String oldPassword, String newPassword){
		UserBO userBO = new UserBO((User) stateModule.getCurrentUser());
		userBO.changePassword(oldPassword, newPassword);
		OperationLog.getInstance().addOperationLog(OperationType.CHANGEPASSWORD, userBO.getId(), userBO.getName(),userBO.getAlias());
		
		// A notifier exception surfaces as NOTIFY_USER_CREATE after the change has been applied,
		// and this method does not revert it; notifiers after the failing one are not called.
		List<IUserManagerNotifier> notifierList = getNotifierList();
		if (notifierList != null) {
			try {
				for (int i = 0; i < notifierList.size(); i++) {
					notifierList.get(i).passwordChanged(userBO.getName(), newPassword);
				}
			} catch (Exception e) {
				throw new BOFException(UserManagerErrorCode.NOTIFY_USER_CREATE, e);
			}
		}
	}

	/**
	 * UserManager creates the user, then a "USER" category resource is registered, the ADDUSER log
	 * entry is written and each notifier receives the new user's details including the plain
	 * password. The first notifier that throws stops the loop and surfaces as NOTIFY_USER_CREATE;
	 * the user already exists at that point. Returns the generated user id.
	 */
	@Override
	public String createUser(String parentGroupId, String userName, String userAlias,
			String desc, String password, boolean isEnabled) {
		
		UserBO userBO = UserManager.getInstance().createUser(userName, userAlias, desc, password, parentGroupId, isEnabled);
		
		if(metadataModule != null) {
			CategoryResource res = new CategoryResource(userBO.getId(), userName, userAlias, desc, "USER");
			metadataModule.addCategoryResource(res);
		}
		
		OperationLog.getInstance().addOperationLog(OperationType.ADDUSER, userBO.getId(), userName,userAlias);
		
		List<IUserManagerNotifier> notifierList = getNotifierList();
		if (notifierList != null) {
			try {
				for (int i = 0; i < notifierList.size(); i++) {
					notifierList.get(i).createUser(parentGroupId, userName, userAlias, desc, password);
				}
			} catch (Exception e) {
				throw new BOFException(UserManagerErrorCode.NOTIFY_USER_CREATE, e);
			}
		}
		return userBO.getId();
	}

	/**
	 * A null or empty id and an id with no stored user both raise NOT_EXIST_USER. After the update
	 * the category resource and log are refreshed before notifiers run.
	 */
	@Override
	public boolean updateUser(String userId, String alias, String desc,
			String password, boolean isEnabled) {
		if (userId == null || userId.equals(""))
			throw new BOFException( UserManagerErrorCode.NOT_EXIST_USER);
		
		UserBO userBO = UserManager.getInstance().getUserById(userId);
		
		if (userBO == null)
			throw new BOFException( UserManagerErrorCode.NOT_EXIST_USER);
		
		userBO.update(alias, desc, password, isEnabled);
		if(metadataModule != null) {
			CategoryResource res = new CategoryResource(userBO.getId(), userBO.getName(), alias, desc, "USER");
			metadataModule.addCategoryResource(res);
		}
		OperationLog.getInstance().addOperationLog(OperationType.UPDATEUSER, userId,userBO.getName(), alias);
		
		// When the edited user is the one logged in, the session copy is replaced so later
		// getCurrentUser calls see the new alias, description and enabled flag; this line needs a
		// logged-in user.
		if (userBO.getId().equals(stateModule.getCurrentUser().getId())) {
			stateModule.setCurrentUser(userBO.toUser());
		}
		
		List<IUserManagerNotifier> notifierList = getNotifierList();
		if (notifierList != null) {
			String userName = getUserById(userId).getName();
			try {
				for (int i = 0; i < notifierList.size(); i++) {
					notifierList.get(i).updateUser(userName, userName, desc, password);
				}
			} catch (Exception e) {
				throw new BOFException(UserManagerErrorCode.NOTIFY_USER_UPDATE, e);
			}
		}
		return true;
	}

	/**
	 * Checks run in order: id present, user exists, and the current user may operate on that user;
	 * each failure throws before anything is deleted.
	 */
	@Override
	public boolean deleteUser(final String userId) {
		if (userId == null || userId.equals(""))
			throw new BOFException(UserManagerErrorCode.NOT_EXIST_USER);

		User user = this.getUserById(userId);
		if (user == null)
			throw new BOFException( UserManagerErrorCode.NOT_EXIST_USER);
		
		// assertCurrentUserCanOperateUser returns a boolean rather than throwing, so the exception
		// is raised here.
		if (!assertCurrentUserCanOperateUser(userId)) {
			throw new BOFException(UserManagerErrorCode.NO_PERMISSION);
		}

		// The name is read before deletion because notifiers identify the removed user by name.
		String userName = user.getName();

		UserManager.getInstance().deleteUser(userId);
		
		if(metadataModule != null) {
			metadataModule.deleteDocument(userId);
		}
		
		OperationLog.getInstance().addOperationLog(OperationType.DELETEUSER, user.getId(), user.getName(), user.getAlias());
		
		List<IUserManagerNotifier> notifierList = getNotifierList();
		if (notifierList != null) {
			try {
				for (int i = 0; i < notifierList.size(); i++) {
					notifierList.get(i).deleteUser(userName);
				}
			} catch (Exception e) {
				throw new BOFException(UserManagerErrorCode.NOTIFY_USER_DELETE, e);
			}
		}
		
		return true;
	}
	
	/**
	 * Removes a user from one group. Both the user and the group must pass UserManager's operate
	 * checks, and the user's default department in the current hierarchy cannot be the group
	 * removed from.
	 */
	@Override
	public boolean moveUserFromGroup(String userId, String fromGroupId) {
		UserManager.getInstance().assertCanOperateUser(userId);
		// 当前用户可以操作这个用户组
		UserManager.getInstance().assertCanOperateGroup(fromGroupId, true);
		// The session hierarchy's name is what getDefaultDepartment expects as its hierarchy key.
		String curHierId = stateModule.getCurrentHierarchy().getName();
		IDepartment defaultGroup = userManagerModule.getDefaultDepartment(userId, curHierId);
		if (defaultGroup != null && defaultGroup.getId().equals(fromGroupId)) {
			throw new BOFException(UserManagerErrorCode.CANNOT_MOVE_FROM_DEFAULTGROUP);
		}
		
		// The persistent User entity is loaded here so its GroupToUser links can be edited
		// directly.
		User user = (User) daoModule.load(User.class.getName(), userId);
		List<GroupToUser> groupList = user.getGroupToUserList();
		
		// 这里只删除gtu，group表不用删除
		// 如果用户只属于一个用户组，直接删除用户。
		if (groupList != null && groupList.size() == 1) {
			// A user whose only membership is this group is deleted outright; deleteUser repeats
			// its own existence and permission checks.
			return this.deleteUser(userId);
		}
		// 如果有两个以上的用户组，删除关联就可以了
		if (groupList != null && groupList.size() > 1) {
			Iterator<GroupToUser> groupIt = groupList.iterator();
			while (groupIt.hasNext()) {
				GroupToUser gtu = groupIt.next();
				
				// Only the first link to fromGroupId is removed; it is deleted from the database
				// and detached from both the user's and the group's in-memory lists so neither
				// side keeps a stale link.
				if (gtu.getGroup().getId().equals(fromGroupId)) {
					daoModule.delete(gtu);
					groupList.remove(gtu);
					gtu.getGroup().getGroupToUserList().remove(gtu);
					break;
				}
			}
			daoModule.update(user);
			return true;
		}
		
		// Reached when the user has no membership list or an empty one; the user is saved
		// unchanged and true is returned.
		daoModule.update(user);
		return true;
	}
	
	/**
	 * Returns null for an unknown id and otherwise the entity form of the business object.
	 */
	@Override
	public User getUserById(String id) {
		UserBO userBO = UserManager.getInstance().getUserById(id);
		if(userBO == null)
			return null;
		return userBO.toUser();
	}
	
	@Override
	public User getUserByName(String name) {
		UserBO userBO =  UserManager.getInstance().getUserByName(name);
		if(userBO != null)
			return userBO.toUser();
		return null;
	}

	/**
	 * The stored password is compared with the given value by plain string equality, so the caller
	 * must pass it in the same encrypted form in which it is stored.
	 */
	@Override
	public User getUserByNameAndPassword(String name, String encryptPassword) {
		User user = getUserByName(name);
		if (user != null && user.getPassword().equals(encryptPassword)) {
			return user;
		}
		return null;
	}

	/**
	 * userId must name an existing user, since getUserById returns null for unknown ids.
	 */
	@Override
	public boolean isEnabledUser(String userId) {
		User user = getUserById(userId);
		return user.isEnabled();
	}

	@Override
	public List<? extends IUser> searchAllUsers(String name) {
		return UserManager.getInstance().searchUserLikeName(name);
	}
	
	/**
	 * Both bounds are clamped to the match count. Example: seven matches with fromIndex 5 and
	 * toIndex 20 give subList(5, 7), two users; fromIndex 10 gives subList(7, 7), an empty page.
	 * fromIndex must not exceed toIndex.
	 */
	@Override
	public List<? extends IUser> searchUsers(String name, int fromIndex, int toIndex) {
		List<? extends IUser> userList = searchAllUsers(name);
		userList = userList.subList(Math.min(fromIndex, userList.size()), Math.min(toIndex, userList.size()));
		return userList;
	}
	
	/**
	 * Admins and root-group admins page over every match. Other users see only users with at least
	 * one department they can access, and paging applies to that filtered list, so the indexes
	 * count filtered users.
	 */
	@Override
	public List<? extends IUser> searchUsersInCurUser (String name, int fromIndex, int toIndex){
		List<? extends IUser> userList = searchAllUsers(name);
		String currentUserId = getCurrentUser().getId();
		if (!isAdmin(currentUserId)
				&& !isGroupAdminOfRootGroup(currentUserId)) {
			List<IUser> result=new ArrayList<IUser>();
			for(IUser user:userList){
				List<? extends IDepartment> deps=getDepartmentsOfUser(user.getId());
				for(IDepartment dep:deps)
				{
					// The contains check keeps a user who sits in several accessible departments
					// from being listed more than once.
					if(isGroupAccessibleOfCurUser(dep.getId())&& !result.contains(user))
					{
						result.add(user);
					}
				}
			}
			result = result.subList(Math.min(fromIndex, result.size()), Math.min(toIndex, result.size()));
			return result;
		} else {
			userList = userList.subList(Math.min(fromIndex, userList.size()), Math.min(toIndex, userList.size()));
			return userList;
		}
	}
	
	@Override
	public int getMatchUsersNumber(String name) {
		List<? extends IUser> userList = searchAllUsers(name);
		return userList.size();
	}
	
	/**
	 * Counts with the same filter as searchUsersInCurUser, so the total matches the pages that
	 * method returns.
	 */
	@Override
	public int getMatchUsersNumberInCurUser(String name) {
		String currentUserId = getCurrentUser().getId();
		List<? extends IUser> userList = searchAllUsers(name);
		if (!isAdmin(currentUserId)
				&& !isGroupAdminOfRootGroup(currentUserId)) {
			List<IUser> result=new ArrayList<IUser>();
			for(IUser user:userList){
				List<? extends IDepartment> deps=getDepartmentsOfUser(user.getId());
				for(IDepartment dep:deps)
				{
					if(isGroupAccessibleOfCurUser(dep.getId())&&!result.contains(user))
					{
						result.add(user);
					}
				}
			}
			return result.size();
		} else {
			return userList.size();
		}
	}
	
	/**
	 * A system admin always passes, and so does any caller when the user has no default department
	 * in the current hierarchy. Otherwise the current user must both belong to that default
	 * department and carry the group-admin flag.
	 */
	@Override
	public boolean isDefaultGroupAdminOfUser(String userId) {
		UserBO currentUser = new UserBO((User) stateModule.getCurrentUser());
		if (userManagerModule.isAdmin(currentUser.getId())) {
			return true;
		}
		
		String curHierId = stateModule.getCurrentHierarchy().getName();
		IDepartment defaultGroup = userManagerModule.getDefaultDepartment(userId, curHierId);
		if(defaultGroup == null)
			return true;
		List<? extends IUser> usersOfGroup = userManagerModule
				.getUsersOfGroup(defaultGroup.getId());

		List<String> groupAdminList = new ArrayList<String>();

		// isGroupAdmin tests a per-user flag, so membership in the default department is what ties
		// the admin to this particular user.
		for (IUser user : usersOfGroup) {
			if (userManagerModule.isGroupAdmin(user.getId())) {
				groupAdminList.add(user.getId());
			}
		}

		if (groupAdminList.contains(currentUser.getId())) {
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 * Returns a boolean and never throws for a denied user. Admins and root-group admins pass at
	 * once.
	 */
	@Override
	public boolean assertCurrentUserCanOperateUser(String userId) {
		UserBO currentUser = new UserBO((User) stateModule.getCurrentUser());

		if (userManagerModule.isAdmin(currentUser.getId())|| isGroupAdminOfRootGroup(currentUser.getId())) {
				return true;
		}
		String curHierId = stateModule.getCurrentHierarchy().getName();
		IDepartment defaultGroup = userManagerModule.getDefaultDepartment(userId, curHierId);
		// With a default department, the caller passes as that department's admin or when the
		// department is accessible to them.
		if(defaultGroup!=null){
			if (this.isDefaultGroupAdminOfUser(userId)) {
				return true;
			}
			if (isGroupAccessibleOfCurUser(defaultGroup.getId())){
				return true;
			}
			return false;
		}else{
			// Without a default department, every department of the user must be accessible; a
			// user with no departments passes because the loop never rejects.
			List<? extends IDepartment> deps=getDepartmentsOfUser(userId);
			for(IDepartment dep:deps){
				if(!isGroupAccessibleOfCurUser(dep.getId())){
					return false;
				}
			}
			return true;
		}
	}
	
	/**
	 * Returns the password as UserBO holds it and throws NOT_EXIST_USER for an unknown name.
	 */
	@Override
	public String getPassword(String userName) {
		UserBO userBO = UserManager.getInstance().getUserByName(userName);
		if(userBO != null)
			return userBO.getPassword();
		throw new BOFException(UserManagerErrorCode.NOT_EXIST_USER);
	}
	
	/**
	 * An empty department code makes this a plain group: getGroupsOfUser keeps groups with an
	 * empty code and getDepartmentsOfUser keeps those with a non-empty one.
	 */
	@Override
	public String createGroup(String parentGroupId, String groupName, String groupAlias, String desc) {
		return createGroupIntern(parentGroupId, groupName, groupAlias, desc, "", false);
	}
	
	@Override
	public boolean updateGroup(String groupId, String groupAlias, String desc) {
		return updateGroupIntern(groupId, groupAlias, desc, "");
	}
	
	@Override
	public boolean deleteGroup(String groupId) {
		return deleteGroupIntern(groupId);
	}

	/**
	 * Takes the first root, which getRootGroupsIntern reserves for the "GROUP" root when it
	 * exists; at least one root node must be stored.
	 */
	@Override
	public IGroup getRootGroup() {
		return getRootGroupsIntern().get(0);
	}
	
	@Override
	public Group getGroupById(String id) {
		return getGroupByIdIntern(id);
	}
	
	@Override
	public IGroup getGroupByName(String name) {
		return getGroupByNameIntern(name);
	}
	
	/**
	 * An empty code falls back to the group name, so a department always has a non-empty code and
	 * is classified as a department elsewhere in this class.
	 */
	@Override
	public String createDepartment(String parentGroupId, String groupName, String groupAlias,
			String desc, String departmentCode) {
		if(departmentCode == null || departmentCode.equals(""))
			departmentCode = groupName;
		return createGroupIntern(parentGroupId, groupName, groupAlias, desc, departmentCode, false);
	}
	
	/**
	 * The same name fallback applies to every department except the "DEPARTMENT" root, whose code
	 * may stay empty.
	 */
	@Override
	public boolean updateDepartment(String groupId, String groupAlias,
			String desc, String departmentCode) {
		if(!groupId.equals("DEPARTMENT") && (departmentCode == null || departmentCode.equals(""))){
			String depName = getDepartmentById(groupId).getName();
			departmentCode = depName;
		}
		return updateGroupIntern(groupId, groupAlias, desc, departmentCode);
	}
	
	@Override
	public boolean deleteDepartment(String groupId) {
		return deleteGroupIntern(groupId);
	}

	/**
	 * getRootGroupsIntern returns a fresh list, so dropping its first entry, the slot reserved for
	 * the "GROUP" root, changes nothing shared.
	 */
	@Override
	public List<? extends IDepartment> getRootDepartments() {
		List<? extends IDepartment> result = getRootGroupsIntern();
		result.remove(0);
		return result;
	}

	/**
	 * Keeps the root departments that have a hierarchy node for the session hierarchy's name and
	 * returns the first of them, or null when none match.
	 */
	@Override
	public IDepartment getRootDepartmentsInCurHierarchy() {
		String curHierId = stateModule.getCurrentHierarchy().getName();
		List<IDepartment> result = new ArrayList<IDepartment>();
		List<? extends IDepartment> rootDepartments = getRootDepartments();
		for (IDepartment dep : rootDepartments) {
			Object hierarchyNode = daoModule.findByNamedQueryUnique("HierarchyNode.findHierarchyNode", new Object[] { curHierId, dep});
			if(null == hierarchyNode)
				continue;
			result.add(dep);
		}
		return result.isEmpty() ? null : result.get(0);
	}
	
	@Override
	public IDepartment getDepartmentById(String id) {
		return getGroupByIdIntern(id);
	}
	
	@Override
	public IDepartment getDepartmentByName(String name) {
		return (IDepartment) getGroupByNameIntern(name);
	}
	
	/**
	 * Unlike getDepartmentById, an unknown code throws NOT_EXIST_GROUP instead of returning null.
	 */
	@Override
	public IDepartment getDepartmentByCode(String code) {
		GroupBO groupBO = UserManager.getInstance().getGroupByCode(code);
		if(groupBO == null)
			throw new BOFException(UserManagerErrorCode.NOT_EXIST_GROUP).setDetail("没有找到机构！");
		return groupBO.toGroup();
	}
	
	/**
	 * The key is passed twice wrapped as "%key%" for pattern matches and once unchanged for an
	 * exact match.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<? extends IDepartment> searchAllDepartments(String key) {
		List<Group> groupList = daoModule.findByNamedQuery("Group.search", new Object[] { "%" + key + "%", "%" + key + "%", key});
		// The 500 limit counts every matching group before departments are filtered out, so plain
		// groups also count toward it.
		if(groupList.size() > 500)	
			throw new BOFException(UserManagerErrorCode.SIZE_IS_LARGE);
		List<Group> result = new ArrayList<Group>();
 		for(Group dep : groupList) {
			if(dep.isDepartment())
				result.add(dep);
		}
		return result;
	}

	/**
	 * Pages with the same clamping as searchUsers.
	 */
	@Override
	public List<? extends IDepartment> searchDepartments(String key, int fromIndex,
			int toIndex) {
		List<? extends IDepartment> result = searchAllDepartments(key);
		result = result.subList(Math.min(fromIndex, result.size()), Math.min(toIndex, result.size()));
		return result;
	}
	
	@Override
	public int getMatchDepartmentsNumber(String key) {
		List<? extends IDepartment> departmentList = searchAllDepartments(key);
		return departmentList.size();
	}
	
	/**
	 * Paging happens before the accessibility filter here, so a page holds only the accessible
	 * departments among that slice of all matches.
	 */
	@Override
	public List<? extends IDepartment> searchDepartmentsInCurUser(
			String key, int fromIndex, int toIndex) {
		List<? extends IDepartment> departmentList = searchDepartments(key,
				fromIndex, toIndex);
		List<IDepartment> result = new ArrayList<IDepartment>();
		for (IDepartment dep : departmentList) {
			if (isGroupAccessibleOfCurUser(dep.getId())) {
				result.add(dep);
			}
		}
		return result;
	}
	
	/**
	 * Counts every accessible match, without paging.
	 */
	@Override
	public int getMatchDepartmentsNumberInCurUser(String key) {
		List<? extends IDepartment> departmentList = searchAllDepartments(key);
		List<IDepartment> result = new ArrayList<IDepartment>();
		for (IDepartment dep : departmentList) {
			if (isGroupAccessibleOfCurUser(dep.getId())) {
				result.add(dep);
			}
		}
		return result.size();
	}
	
	/*
	 * 判断当前登录用户是否可以访问该机构。
	 */
	@Override
	public boolean isGroupAccessibleOfCurUser(String depId) {
		// Admins pass at once. Otherwise the department, or any ancestor found by recursing up
		// parent links, must appear among the current user's departments. Example: a user in D1
		// with D1 above D2 above D3; checking D3 fails on D3 and on its parent D2, then the
		// recursive call on D2 finds D2's parent D1 and returns true. Reaching a root without a
		// match returns false.
		if (isAdmin(getCurrentUser().getId()))
			return true;

		// getAllDepartmentsOfUser includes the "DEPARTMENT" root even when its code is empty, so
		// members of that root can reach every department below it.
		List<? extends IDepartment> departments = getAllDepartmentsOfUser(getCurrentUser().getId());
		IDepartment dep = getDepartmentById(depId);
		if (departments.contains(dep)) {
			return true;
		}
		IDepartment parentDepartment = getParentDepartment(depId);
		if(parentDepartment == null)
			return false;
		if (departments.contains(parentDepartment)) {
			return true;
		}
		return isGroupAccessibleOfCurUser(parentDepartment.getId());
	}
	
	/**
	 * Returns the department first and then each ancestor in turn up to the root, with every level
	 * added by the recursive call on the parent.
	 */
	public List<? extends IDepartment> getPathOfDepartment (String depId,int i){
		List<IDepartment> result = new ArrayList<IDepartment>();
		IDepartment dep = getDepartmentById(depId);
		result.add(i, dep);
		IDepartment pDep = getParentDepartment(depId);
		if(pDep != null){
			result.addAll(getPathOfDepartment(pDep.getId(), i++));
		}
	    return result;
	}
	
	/**
	 * Returns false without a change when the group already sits under toGroupId; any other move
	 * is left to UserManager.moveGroup and returns true.
	 */
	@Override
	public boolean moveDepartment(String groupId, String toGroupId) {
		GroupBO groupBO = UserManager.getInstance().getGroupById(groupId);
		Group pgroup = groupBO.getParentGroup();
		// 如果当前组的父亲就是要移动到的父亲，就直接退出，不进行任何操作了。
		if (pgroup != null && pgroup.getId().equals(toGroupId)) {
			return false;
		}
		UserManager.getInstance().moveGroup(groupId, toGroupId);
		return true;
	}
	
	/**
	 * Same sequence as createUser: UserManager creates the role, a "ROLE" category resource and an
	 * ADDROLE log entry follow, then each notifier, with the first failure surfacing as
	 * NOTIFY_ROLE_CREATE. Returns the generated role id.
	 */
	@Override
	public String createRole(String roleName, String roleAlias, String desc, String groupId) {
		RoleBO roleBO = UserManager.getInstance().createRole(roleName, roleAlias, desc, groupId);
		
		if(metadataModule != null) {
			CategoryResource res = new CategoryResource(roleBO.getId(), roleName, roleAlias, desc, "ROLE");
			metadataModule.addCategoryResource(res);
		}
		
		OperationLog.getInstance().addOperationLog(OperationType.ADDROLE, roleBO.getId(), roleBO.getName(),roleBO.getAlias());
		
		List<IUserManagerNotifier> notifierList = getNotifierList();
		if (notifierList != null) {
			try {
				for (int i = 0; i < notifierList.size(); i++) {
					notifierList.get(i).createRole(roleName, roleAlias, desc);
				}
			} catch (Exception e) {
				throw new BOFException(UserManagerErrorCode.NOTIFY_ROLE_CREATE, e);
			}
		}
		return roleBO.getId();
	}

	/**
	 * A null or empty id and an unknown role both raise NOT_EXIST_ROLE.
	 */
	@Override
	public boolean updateRole(String roleId, String roleAlias, String desc) {
		if (roleId == null || roleId.equals(""))
			throw new BOFException( UserManagerErrorCode.NOT_EXIST_ROLE);
		
		RoleBO roleBO = UserManager.getInstance().getRoleById(roleId);
		if (roleBO == null) {
			throw new BOFException( UserManagerErrorCode.NOT_EXIST_ROLE);
		}
		// Uniqueness is checked only when the alias changes, so saving a role with its current
		// alias passes.
		if(!roleBO.getAlias().equals(roleAlias) && UserManager.getInstance().isExistRoleAlias(roleAlias))
			throw new BOFException(UserManagerErrorCode.ROLE_ALIAS_EXIST);
		
		// 当前登录用户是否可以操作这个角色
		UserManager.getInstance().assertCanOperateRole(roleId);
		roleBO.update(roleAlias, desc);
		
		if(metadataModule != null) {
			CategoryResource res = new CategoryResource(roleBO.getId(), roleBO.getName(), roleAlias, desc, "ROLE");
			metadataModule.addCategoryResource(res);
		}
		
		OperationLog.getInstance().addOperationLog(OperationType.UPDATEROLE, roleBO.getId(), roleBO.getName(),roleBO.getAlias());
		
		List<IUserManagerNotifier> notifierList = getNotifierList();
		if (notifierList != null) {
			try {
				for (int i = 0; i < notifierList.size(); i++) {
					notifierList.get(i).updateRole(roleBO.getName(), roleAlias, desc);
				}
			} catch (Exception e) {
				throw new BOFException(UserManagerErrorCode.NOTIFY_ROLE_UPDATE, e);
			}
		}
		
		return true;
	}

	/**
	 * The role is fetched before deletion so the log entry and the notifiers still have its name
	 * and alias.
	 */
	@Override
	public boolean deleteRole(String roleId) {
		if (roleId == null || roleId.equals("")) {
			throw new BOFException(UserManagerErrorCode.NOT_EXIST_ROLE);
		}
		Role role = this.getRoleById(roleId);
		if (role == null)
			throw new BOFException(UserManagerErrorCode.NOT_EXIST_ROLE);
		
		UserManager.getInstance().deleteRole(roleId);
		
		if(metadataModule != null) {
			metadataModule.deleteDocument(roleId);
		}
		
		OperationLog.getInstance().addOperationLog(OperationType.DELETEROLE, role.getId(), role.getName(),role.getAlias());
		
		List<IUserManagerNotifier> notifierList = getNotifierList();
		if (notifierList != null) {
			try {
				for (int i = 0; i < notifierList.size(); i++) {
					notifierList.get(i).deleteRole(role.getName());
				}
			} catch (Exception e) {
				throw new BOFException(UserManagerErrorCode.NOTIFY_ROLE_DELETE, e);
			}
		}
		return true;
	}

	@Override
	public Role getRoleById(String id) {
		RoleBO roleBO = UserManager.getInstance().getRoleById(id);
		if(roleBO == null)
			return null;
		return roleBO.toRole();
	}

	/**
	 * Unlike getRoleById, an unknown name throws NOT_EXIST_ROLE instead of returning null.
	 */
	@Override
	public IRole getRoleByName(String name) {
		Role role = (Role)daoModule.findByNamedQueryUnique("Role.getByName", new Object[] { name });
		if(role == null)
			throw new BOFException(UserManagerErrorCode.NOT_EXIST_ROLE).setDetail("没有找到角色！");
		return role;
	}
	
	/**
	 * Passes "%name%" twice to the named query, once for each pattern it matches.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<? extends IRole> searchAllRoles(String name) {
		return daoModule.findByNamedQuery("Role.likeName", new Object[] { "%" + name + "%", "%" + name + "%" });
	}

	@Override
	public List<? extends IRole> searchRoles(String name, int fromIndex,
			int toIndex) {
		List<? extends IRole> roleList = searchAllRoles(name);
		roleList = roleList.subList(Math.min(fromIndex, roleList.size()), Math.min(toIndex, roleList.size()));
		return roleList;
	}
	
	/**
	 * Admins and root-group admins page over every match. Other users keep only roles created by
	 * their grantable departments, meaning their own departments and all descendants, in search
	 * order without duplicates, and paging applies to that filtered list.
	 */
	@Override
	public List<? extends IRole> searchRolesInCurUser(String name, int fromIndex,
	int toIndex) {
		List<? extends IRole> roleList = searchAllRoles(name);
		String currentUserId = getCurrentUser().getId();
		if (!isAdmin(currentUserId)
				&& !isGroupAdminOfRootGroup(currentUserId)) {
			List<IRole> roles =new ArrayList<IRole>();
			
			List<? extends IDepartment> deps=getGrantableDepartmentsOfCurrentUser();
			for(IDepartment dep:deps)
			{
				roles.addAll(getCreatedRolesOfGroup(dep.getId()));
			}
			
			List<IRole> result = new ArrayList<IRole>();
			for(IRole role : roleList) {
				if(roles.contains(role) && !result.contains(role))
					result.add(role);
			}
			result = result.subList(Math.min(fromIndex, result.size()), Math.min(toIndex, result.size()));
			return result;
		} else {
			roleList = roleList.subList(Math.min(fromIndex, roleList.size()), Math.min(toIndex, roleList.size()));
			return roleList;
		}
	}
	
	/**
	 * Only this count enforces the 500-match limit; searchAllRoles and searchRoles return any
	 * number.
	 */
	@Override
	public int getMatchRolesNumber(String name) {
		List<? extends IRole> roleList = searchAllRoles(name);
		if (roleList.size() > 500)
			throw new BOFException(UserManagerErrorCode.SIZE_IS_LARGE);
		return roleList.size();
	}
	
	/**
	 * Non-admin callers are filtered against UserBO.getGrantableRoles for the current user.
	 */
	@Override
	public int getMatchRolesNumberInCurUser(String name) {
		String currentUserId = getCurrentUser().getId();
		List<? extends IRole> roleList = searchAllRoles(name);
		if (!isAdmin(currentUserId)
				&& !isGroupAdminOfRootGroup(currentUserId)) {
			List<IRole> result = new ArrayList<IRole>();
			List<? extends IRole> roles = getGrantableRolesOfCurUser();
			for(IRole role : roleList) {
				if(roles.contains(role)  && !result.contains(role))
					result.add(role);
			}
			return result.size();
		} else {
			return roleList.size();
		}
	}
	
	/**
	 * Returns null when the id is unknown or the function belongs to a system other than the
	 * session's; the session must hold a system id.
	 */
	public Function getFunctionById(String funcId) {
		String systemId = getSystemId();
		Function func = (Function)daoModule.load(Function.class.getName(), funcId);
		if(func == null)
			return null;
		if (systemId.equals(func.getSystemId()))
			return func;
		else
			return null;
	}

	/**
	 * Checks in order: admin caller, non-empty id, id unused, id made of letters, digits, hyphens
	 * and underscores, non-empty unused name, unused alias. Each failure throws before anything is
	 * saved.
	 */
	@Override
	public boolean createFunction(String funcId, final String parentFuncId, String funcName,
			String funcAlias, String funcDesc) {
		final String userId = stateModule.getCurrentUser().getId();
		if (!isAdmin(userId))
			throw new BOFException(UserManagerErrorCode.USER_IS_NOT_ADMIN);
		if(funcId == null || funcId.equals(""))
			throw new BOFException(UserManagerErrorCode.FUNCTION_ID_IS_NULL);
		if (isExistFunction(funcId))
			throw new BOFException(UserManagerErrorCode.FUNCTION_ID_EXISTS);
		if (!isCode(funcId))
			throw new BOFException(UserManagerErrorCode.FUNCID_IS_NOT_CODE);
		if(StringUtil.isNullOrEmpty(funcName))
			throw new BOFException(UserManagerErrorCode.FUNCTION_NAME_IS_NULL);
		if (isExistFunctionName(funcName))
			throw new BOFException(UserManagerErrorCode.FUNCTION_NAME_EXISTS);
		if (isExistFunctionAlias(funcAlias))
			throw new BOFException(UserManagerErrorCode.FUNCTION_ALIAS_EXISTS);
		Function func = new Function();
		func.setId(funcId);
		func.setName(funcName);
		func.setAlias(funcAlias);
		func.setDesc(funcDesc);
		func.setSystemId(this.getSystemId());
		// Built-in flag "0" marks the function as user-created, which is what lets deleteFunction
		// remove it later.
		func.setBuiltIn("0");
		Function parentFunction = null;
		if (!StringUtil.isNullOrEmpty(parentFuncId)) {
			parentFunction = (Function) daoModule.load(Function.class.getName(), parentFuncId);
		}
		func.setParentFunction(parentFunction);
		daoModule.save(func);
		// The new function is granted to the "ADMINS" role through the Intern path, because
		// setFunctionsOfRole refuses changes to that role.
		addFunctionToRoleIntern("ADMINS", funcId);
		// The parent is loaded only when parentFuncId is given; the new child is then added to its
		// sub-function list and the parent saved.
		if (parentFunction != null) {
			parentFunction.getSubFunctions().add(func);
			daoModule.update(parentFunction);
		}
		return true;
	}

	/**
	 * Admin only, and the function must exist; the alias is checked for uniqueness only when it
	 * changes. The name and parent cannot be changed here.
	 */
	@Override
	public boolean updateFunction(String funcId, String funcAlias, String funcDesc){
		String userId = stateModule.getCurrentUser().getId();
		if (!isAdmin(userId)) {
			throw new BOFException(UserManagerErrorCode.USER_IS_NOT_ADMIN);
		}
		if (!isExistFunction(funcId)) {
			throw new BOFException(UserManagerErrorCode.NOT_EXIST_FUNCTION).setDetail(funcId);
		}
		Function func = getFunctionById(funcId);
		if(!func.getAlias().equals(funcAlias) && isExistFunctionAlias(funcAlias))
			throw new BOFException(UserManagerErrorCode.FUNCTION_ALIAS_EXISTS);

		func.setAlias(funcAlias);
		func.setDesc(funcDesc);
		daoModule.update(func);
		return true;
	}

	/**
	 * Refused unless the caller is an admin and the function exists, is not built-in and has no
	 * sub-functions.
	 */
	@Override
	public boolean deleteFunction(String funcId) {
		String userId = stateModule.getCurrentUser().getId();
		if (!isAdmin(userId)) {
			throw new BOFException(UserManagerErrorCode.USER_IS_NOT_ADMIN);
		}
		if (!isExistFunction(funcId)) {
			throw new BOFException(UserManagerErrorCode.NOT_EXIST_FUNCTION).setDetail(funcId);
		}
		if (isBuiltInFunction(funcId)) {
			throw new BOFException(UserManagerErrorCode.CANNOT_DELETE_BUILTIN_FUNCTION);
		}
		Function func = userManagerModule.getFunctionById(funcId);
		List<? extends IFunction> subFuncList = userManagerModule
				.getSubFunctions(funcId);
		if (subFuncList != null && subFuncList.size() > 0) {
			throw new BOFException(UserManagerErrorCode.CANNOT_DELETE_NONEMPTY_FUNCTION);
		}
		Function parentFunction = func.getParentFunction();
		// The function is removed from every role that holds it before deletion, through the
		// Intern path so that "ADMINS" is included.
		List<Role> roles = func.getRolesToFunction();
		if (roles != null && roles.size() > 0) {
			for (Role role : roles) {
				removeFunctionFromRoleIntern(role.getId(), funcId);
			}
		}
		// After the row is deleted, the function is also dropped from the parent's sub-function
		// list and the parent saved.
		daoModule.deleteById(Function.class.getName(), funcId);
		if (parentFunction != null) {
			parentFunction.getSubFunctions().remove(func);
			daoModule.update(parentFunction);
		}
		return true;
	}

	/**
	 * Loads the session system's root functions, hides those whose license is missing and sorts
	 * the rest by name.
	 */
	@Override
	public List<? extends IFunction> getRootFunctions(){
		stateModule.getCurrentUser().getId();
		String systemId = this.getSystemId();
		List<? extends IFunction> funcList = daoModule.findByNamedQuery("Function.getRootFunctions",
				new Object[] { systemId });
		// With null licenses neither filtering nor sorting happens. With an empty list every
		// license counts as missing, so RESOURCEAUDIT, DASHBOARD and CREATEBIZREPORT are all
		// hidden.
		List<String> licenses = getLicenses();
		if (funcList != null && licenses != null) {
			boolean hasQueryLicense = licenses.contains("Query");
			boolean hasBI3InsightLicense = licenses.contains("BI3Insight");
			boolean hasDashboardLicense = licenses.contains("Dashboard");
			boolean hasComplexReportLicense = licenses.contains("ComplexReport");
			boolean hasMetricReportLicense = licenses.contains("MetricReport");

			List<String> denyFuncIds = new ArrayList<String>();
			if (!hasQueryLicense) {
				denyFuncIds.add("RESOURCEAUDIT");
			}

			if (!hasDashboardLicense) {
				denyFuncIds.add("DASHBOARD");
			}

			// CREATEBIZREPORT stays when either report license is present. Example: licenses
			// Dashboard and MetricReport hide only RESOURCEAUDIT.
			if (!hasComplexReportLicense && !hasMetricReportLicense) {
				denyFuncIds.add("CREATEBIZREPORT");
			}

			if (denyFuncIds.size() > 0) {
				// Walking backward keeps the remaining indexes valid as entries are removed.
				for (int i = funcList.size() - 1; i >= 0; i--) {
					String funcId = funcList.get(i).getId();
					if (denyFuncIds.contains(funcId)) {
						funcList.remove(i);
					}
				}
			}

			// 排序
			Collections.sort(funcList, new Comparator<IFunction>() {
				// Names are ordered with a Chinese-locale collator; a null name sorts after any
				// non-null name, and two null names compare equal.
				@Override
				public int compare(IFunction o1, IFunction o2) {
					if (o1.getName() != null && o2.getName() != null)
						return Collator.getInstance(Locale.CHINESE).compare(o1.getName(), o2.getName());
					else
						return (o1.getName() == null ? 1 : 0) - (o2.getName() == null ? 1 : 0);
				}
			});
		}

		return funcList;
	}

	/**
	 * Keeps the functions from the current user's roles, deduplicated by id, that also appear in
	 * the license-filtered root list, then orders them with FunctionComparator rather than by
	 * collated name.
	 */
	@Override
	public List<? extends IFunction> getRootFunctionsOfCurrentUser(){
		List<? extends IFunction> allRootFunctions = getRootFunctions();
		UserBO userBO = new UserBO((User) stateModule.getCurrentUser());
		List<Role> rList = userBO.getAllRoles();
		Iterator<Role> it = rList.iterator();
		TreeSet<Function> hs = new TreeSet<Function>(new Comparator<Function>(){
			@Override
			public int compare(Function o1, Function o2) {
				return o1.getId().compareTo(o2.getId());
			}
		});
		while(it.hasNext()){
		  Role r = it.next();
		  List<Function> fList = r.getAssignedFunctions();
		  hs.addAll(fList);
		}
		List<Function> result = new ArrayList<Function>();
		for(Function func : hs)
			if(allRootFunctions.contains(func))
				result.add(func);
		Collections.sort(result, new FunctionComparator());
		return result;
	}

	/**
	 * Admin only, and the function must exist.
	 */
	@Override
	public IFunction getParentFunction(String funcId){
		String userId = stateModule.getCurrentUser().getId();
		if (!isAdmin(userId)) {
			throw new BOFException(UserManagerErrorCode.USER_IS_NOT_ADMIN);
		}
		if (!isExistFunction(funcId)) {
			throw new BOFException(UserManagerErrorCode.NOT_EXIST_FUNCTION).setDetail(funcId);
		}
		IFunction func = getFunctionById(funcId);
		return func.getParentIFunction();
	}

	/**
	 * Returns the function's sub-functions with the license rules below applied and sorted by
	 * collated name; the function must exist.
	 */
	@Override
	public List<? extends IFunction> getSubFunctions(String funcId){
		stateModule.getCurrentUser().getId();
		if (!isExistFunction(funcId)) {
			throw new BOFException(UserManagerErrorCode.NOT_EXIST_FUNCTION).setDetail(funcId);
		}
		IFunction func = getFunctionById(funcId);
		List<? extends IFunction> result = func.getSubFunctions();

		List<String> licenses = getLicenses();
		if (result != null && licenses != null) {
			boolean hasQueryLicense = licenses.contains("Query");
			boolean hasBI3InsightLicense = licenses.contains("BI3Insight");
			boolean hasDashboardLicense = licenses.contains("Dashboard");
			boolean hasComplexReportLicense = licenses.contains("ComplexReport");
			boolean hasMetricReportLicense = licenses.contains("MetricReport");

			// Deny rules by license: no Query hides the flexible-report ids, no BI3Insight the
			// multidimension report, no Dashboard the portal, dashboard and map ids, no
			// MetricReport the metric, write-back, audit and archive ids, and no ComplexReport the
			// free-report ids.
			List<String> denyFuncIds = new ArrayList<String>();
			if (!hasQueryLicense) {
				denyFuncIds.add("CUSTOM_DISPLAYCUSTOM_FLEXIBLEREPORT");
				denyFuncIds.add("BROWSE_FLEXIBLEREPORT");
			}

			if (!hasBI3InsightLicense) {
				denyFuncIds.add("CUSTOM_DISPLAYCUSTOM_MULTIDIMENSIONREPORT");
			}

			if (!hasDashboardLicense) {
				denyFuncIds.add("CUSTOM_PORTALMANAGER");
				denyFuncIds.add("CUSTOM_PORTALMANAGER_PUBLICMANAGER");
				denyFuncIds.add("CUSTOM_DISPLAYCUSTOM_DASHBOARD");
				denyFuncIds.add("CUSTOM_DISPLAYCUSTOM_DASHBOARMAP");
				denyFuncIds.add("CUSTOM_COMMONSETTINGS_REGIONALMAP");
				denyFuncIds.add("BROWSE_DASHBOARD");
				denyFuncIds.add("BROWSE_DMAP");
			}

			// BROWSE_BIZREPORT needs only one of the two report licenses. Example: with only
			// ComplexReport it stays, while every MetricReport id is hidden.
			if (!hasComplexReportLicense && !hasMetricReportLicense) {
				denyFuncIds.add("BROWSE_BIZREPORT");
			}

			if (!hasMetricReportLicense) {
				denyFuncIds.add("CUSTOM_DISPLAYCUSTOM_INDICATEREPORT");
				denyFuncIds.add("BROWSE_METRICREPORT");
				denyFuncIds.add("CREATE_METRICREPORT");
				denyFuncIds.add("CREATEBIZREPORT_METRIC");
				denyFuncIds.add("WRITE_BACK");
				denyFuncIds.add("DATA_SAVE");
				denyFuncIds.add("DATA_AUDIT");
				denyFuncIds.add("AUDIT_ROLLBACK");
				denyFuncIds.add("ARCHIVE");
				denyFuncIds.add("ARCHIVE_ROLLBACK");
				denyFuncIds.add("CURRENT_AUDIT_ROLLBACK");
			}

			if (!hasComplexReportLicense) {
				denyFuncIds.add("CUSTOM_DISPLAYCUSTOM_FREEREPORT");
				denyFuncIds.add("BROWSE_FREEREPORT");
				denyFuncIds.add("CREATEBIZREPORT_FREE");
			}

			if (denyFuncIds.size() > 0) {
				// Walking backward keeps the remaining indexes valid as entries are removed.
				for (int i = result.size() - 1; i >= 0; i--) {
					String fid = result.get(i).getId();
					if (denyFuncIds.contains(fid)) {
						result.remove(i);
					}
				}
			}

			// 排序
			Collections.sort(result, new Comparator<IFunction>() {
				// Same ordering as in getRootFunctions: collated names, with null names last.
				@Override
				public int compare(IFunction o1, IFunction o2) {
					if (o1.getName() != null && o2.getName() != null)
						return Collator.getInstance(Locale.CHINESE).compare(o1.getName(), o2.getName());
					else
						return (o1.getName() == null ? 1 : 0) - (o2.getName() == null ? 1 : 0);
				}
			});
		}

		return result;
	}

	/**
	 * Intersects the current user's role functions, deduplicated by id, with the license-filtered
	 * sub-functions of funcId, then orders them with FunctionComparator.
	 */
	@Override
	public List<? extends IFunction> getSubFunctionsOfCurrentUser(String funcId) {
		List<? extends IFunction> allSubFunctions = getSubFunctions(funcId);
		UserBO userBO = new UserBO((User) stateModule.getCurrentUser());
		List<Role> rList = userBO.getAllRoles();
		Iterator<Role> it = rList.iterator();
		TreeSet<Function> hs = new TreeSet<Function>(new Comparator<Function>(){
			@Override
			public int compare(Function o1, Function o2) {
				return o1.getId().compareTo(o2.getId());
			}
		});
		while(it.hasNext()){
		  Role r = it.next();
		  List<Function> fList = r.getAssignedFunctions();
		  hs.addAll(fList);
		}
		List<Function> result = new ArrayList<Function>();
		for(Function func : hs)
			if(allSubFunctions.contains(func))
				result.add(func);
		Collections.sort(result, new FunctionComparator());
		return result;
	}

	/**
	 * Returns every stored function without the system-id or license filtering applied elsewhere.
	 */
	@Override
	public List<? extends IFunction> getAllFunctions() {
		@SuppressWarnings("unchecked")
		List<? extends IFunction> funcList = daoModule.findByNamedQuery("Function.getAllFunctions",
				new Object[0]);
		return funcList;
	}

	/**
	 * The role must exist, since getRoleById returns null for unknown ids.
	 */
	@Override
	public List<? extends IFunction> getFunctionsOfRole(String roleId) {
		IRole role = getRoleById(roleId);
		return role.getAssignedFunctions();
	}
	
	@Override
	public List<? extends IUser> getUsersOfGroup(String groupId) {
		return getUsersOfGroupIntern(groupId);
	}

	/**
	 * Keeps only plain groups, those with an empty department code. The "DEPARTMENT" root can have
	 * an empty code (see updateDepartment) and then appears here.
	 */
	@Override
	public List<? extends IGroup> getGroupsOfUser(String userId) {
		List<? extends IGroup> groups = getGroupsOfUserIntern(userId, false);
		List<IGroup> result = new ArrayList<IGroup>();
		for(IGroup group : groups) {
			if(StringUtil.isNullOrEmpty(group.getDepartmentCode()))
				result.add(group);
		}
		return result;
	}

	/**
	 * The user's current department ids are appended to the caller's list, which must be mutable,
	 * so replacing the group memberships keeps the departments.
	 */
	@Override
	public boolean assignGroupsToUser(String userId, List<String> groupIdList) {
		List<? extends IDepartment> deps = getDepartmentsOfUser(userId);
		for(IDepartment dep : deps) {
			groupIdList.add(dep.getId());
		}
		return assignGroupsToUserIntern(userId, groupIdList);
	}
	
	/**
	 * Department and group defaults share UserBO's single default list; getDefaultDepartments
	 * reads the same list.
	 */
	@Override
	public List<String> getDefaultGroups(String userId) {
		UserBO userBO = new UserBO((User) daoModule.load(User.class.getName(), userId));
		return userBO.getDefaultGroups();
	}

	@Override
	public boolean setDefaultGroups(String userId, List<String> defaultGroups) {
		UserBO userBO = new UserBO((User) daoModule.load(User.class.getName(), userId));
		userBO.setDefaultGroups(defaultGroups);
		return true;
	}

	/**
	 * Returns the user's plain groups followed by all of their descendants, without removing
	 * duplicates; a user in both a group and one of its descendants gets that descendant listed
	 * more than once.
	 */
	@Override
	public List<? extends IGroup> getGrantableGroupsOfCurrentUser() {
		String userId = getCurrentUser().getId();
		List<IGroup> result = new ArrayList<IGroup>();
		// 获取用户隶属的所有组织机构
		List<? extends IGroup> groups = this.getGroupsOfUser(userId);
		result.addAll(groups);
		for (IGroup group : groups) {
			List<? extends IGroup> subGroups = this.getSubGroups(group.getId());
			result.addAll(subGroups);
			for (IGroup subGroup : subGroups) {
				result.addAll(getSubGroupsRecursively(subGroup.getId()));
			}
		}
		return result;
	}
	
	/**
	 * The department counterpart of getGrantableGroupsOfCurrentUser: own departments plus all
	 * descendants, without removing duplicates.
	 */
	public List<? extends IDepartment> getGrantableDepartmentsOfCurrentUser() {
		String userId = getCurrentUser().getId();
		List<IDepartment> result = new ArrayList<IDepartment>();
		// 获取用户隶属的所有组织机构
		List<? extends IDepartment> departments = this.getDepartmentsOfUser(userId);
		result.addAll(departments);
		for (IDepartment department : departments) {
			List<? extends IDepartment> subDepartments = this.getSubDepartments(department.getId());
			result.addAll(subDepartments);
			for (IDepartment subDepartment : subDepartments) {
				result.addAll(getSubDepartmentsRecursively(subDepartment.getId()));
			}
		}
		return result;
	}

	/**
	 * Replaces, within the target group, the members visible to the caller, meaning users of the
	 * caller's accessible departments, with userIdList. Memberships of other users are left in
	 * place.
	 */
	@Override
	public boolean assignUsersToGroup(String groupId, List<String> userIdList) {
		Group group = getGroupById(groupId);
		group.getAssignedUsers();
		List<IDepartment> groupList = new ArrayList<IDepartment>();
		List<? extends IDepartment> deps = getDepartmentsOfUser(getCurrentUser().getId());
		for (IDepartment dep : deps) {
			if (this.isGroupAccessibleOfCurUser(dep.getId())) {
				groupList.add(dep);
			}
		}
		List<IUser> usersList= new ArrayList<IUser>();
		for (IDepartment g : groupList) {
			List<? extends IUser> userList = getUsersOfGroup(g.getId());
			usersList.addAll(userList);
		}
		List<GroupToUser> groupToUserList=group.getGroupToUserList();
		if (groupToUserList != null && groupToUserList.size() > 0) {
			// Iterating over a copy lets links be removed from the live list inside the loop.
			for (GroupToUser gtu : new ArrayList<GroupToUser>(groupToUserList)) {
				if (usersList.contains(gtu.getUser())) {
					daoModule.delete(gtu);
					gtu.getUser().getGroupToUserList().remove(gtu);
					groupToUserList.remove(gtu);
				}
			}
		}
		
		// A built-in user raises an error naming department or group by the target's kind; the
		// removals above have already been made and are not reverted here.
		for (String userId : userIdList) {
			if(isBuiltIn(userId))
				throw new BOFException(group.isDepartment() ? UserManagerErrorCode.CANNOT_CHANGED_BUILTIN_USER_DEPARTMENT : UserManagerErrorCode.CANNOT_CHANGED_BUILTIN_USER_GROUP);
			UserBO userBO = UserManager.getInstance().getUserById(userId);
			userBO.addUserToGroup(groupId);
		}
		
		return true;
	}
	
	/**
	 * Admins and root-group admins get every user of the department. Others keep only users who
	 * also belong to one of their grantable departments. Returns null when the department does not
	 * exist.
	 */
	@Override
	public List<? extends IUser> getGrantableUsersOfDepartment(String departmentId) {
		List<? extends IUser>  usersOfDep = getUsersOfDepartment(departmentId);
		if (!isAdmin(getCurrentUser().getId())
				&& !isGroupAdminOfRootGroup(getCurrentUser().getId())) {
			List<? extends IDepartment> groupList = getGrantableDepartmentsOfCurrentUser();
			List<IUser> allUserList = new ArrayList<IUser>();
			for (IDepartment group : groupList) {
				List<? extends IUser> userList = this.getUsersOfGroup(group.getId());
				allUserList.addAll(userList);
			}
			List<IUser> result = new ArrayList<IUser>();
			if(usersOfDep == null)
				return null;
			for(IUser user : usersOfDep) {
				if(allUserList.contains(user))
					result.add(user);
			}
			return result;
		} else {
			return usersOfDep;
		}
	}
	
	/**
	 * An admin gets only the "GROUP" root. Others get their own plain groups minus any whose
	 * parent is also one of them, leaving the topmost ones. Example: membership in G1 and its
	 * child G2 returns G1 alone.
	 */
	@Override
	public List<? extends IGroup> getRootGrantableGroupsOfCurrentUser() {
		List<IGroup> result = new ArrayList<IGroup>();

		String userId = getCurrentUser().getId();
		// 系统管理员的根useredGroup即是用户组织机构，可以为他添加用户组。
		if (isAdmin(userId)) {
			IGroup group = getGroupById("GROUP");
			result.add(group);
			return result;
		}
		// 获取用户隶属的所有组织机构
		List<? extends IGroup> groups = this.getGroupsOfUser(userId);
		result.addAll(groups);
		for(IGroup group : groups) {
			IGroup pgroup = this.getParentGroup(group.getId());
			if(groups.contains(pgroup))
				result.remove(group);
		}
		return result;
	}
	
	/**
	 * Returns null for a null id; the role must exist. Groups are read from the role's group links
	 * in link order.
	 */
	@Override
	public List<? extends IGroup> getGroupsOfRole(String roleId) {
		if (roleId == null)
			return null;
		Role role = getRoleById(roleId);
		List<IGroup> groups = new ArrayList<IGroup>();
		List<GroupToRole> groupToRoleList = role.getGroupToRole();
		if (groupToRoleList != null) {
			for (GroupToRole gtr : groupToRoleList) {
				groups.add(gtr.getGroup());
			}
		}
		return groups;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public List<? extends IUser> getUsersOfDepartment(String groupId) {
		return getUsersOfGroupIntern(groupId);
	}
	
	/**
	 * Uses the memberships in the current hierarchy and keeps departments, meaning groups with a
	 * code, plus the "DEPARTMENT" root even when its code is empty.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<? extends IDepartment> getDepartmentsOfUserInCurHier(String userId) {
		List<? extends IDepartment> groups = getGroupsOfUserIntern(userId, true);
		List<IDepartment> result = new ArrayList<IDepartment>();
		for(IDepartment group : groups) {
			if(!group.getId().equals("DEPARTMENT") && StringUtil.isNullOrEmpty(group.getDepartmentCode()))
				continue;
			result.add(group);
		}
		return result;
    }
	
	/**
	 * Like getDepartmentsOfUserInCurHier, but also drops departments the current user cannot
	 * access and any repeated entry.
	 */
	@Override
	public List<? extends IDepartment> getDepartmentsOfUserInCurUser(String userId) {
		List<? extends IDepartment> groups = getGroupsOfUserIntern(userId, true);
		List<IDepartment> result = new ArrayList<IDepartment>();
		for(IDepartment group : groups) {
			if(!group.getId().equals("DEPARTMENT") && StringUtil.isNullOrEmpty(group.getDepartmentCode()))
				continue;
			if(!isGroupAccessibleOfCurUser(group.getId()))
				continue;
			if(!result.contains(group))
			result.add(group);
		}
		return result;
	}
	
	/**
	 * Keeps only memberships with a non-empty department code, across all hierarchies.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<? extends IDepartment> getDepartmentsOfUser(String userId) {
		List<? extends IDepartment> groups = getGroupsOfUserIntern(userId, false);
		List<IDepartment> result = new ArrayList<IDepartment>();
		for(IDepartment group : groups) {
			if(!StringUtil.isNullOrEmpty(group.getDepartmentCode()))
				result.add(group);
		}
		return result;
	}
	/**
	 * Like getDepartmentsOfUser, but the "DEPARTMENT" root is included through a fresh lookup even
	 * when its code is empty; isGroupAccessibleOfCurUser and isUserOfGroupRecursively depend on
	 * that.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<? extends IDepartment> getAllDepartmentsOfUser(String userId) {
		List<? extends IDepartment> groups = getGroupsOfUserIntern(userId, false);
		List<IDepartment> result = new ArrayList<IDepartment>();
		for(IDepartment group : groups) {
			if(group.getId().equals("DEPARTMENT"))
				result.add(getDepartmentById("DEPARTMENT"));
			if(!StringUtil.isNullOrEmpty(group.getDepartmentCode()))
				result.add(group);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<? extends IDepartment> getDepartmentsOfCurrentUser() {
		String userId = getCurrentUser().getId();
		List<? extends IDepartment> groups = getGroupsOfUserIntern(userId, false);
		List<IDepartment> result = new ArrayList<IDepartment>();
		for(IDepartment group : groups) {
			if(!StringUtil.isNullOrEmpty(group.getDepartmentCode()))
				result.add(group);
		}
		return result;
	}

	/**
	 * Passes the list straight to UserBO.setAssignedGroups, without the merge of existing
	 * departments that assignGroupsToUser performs.
	 */
	@Override
	public boolean assignDepartmentsToUser(String userId, List<String> departmentIdList) {
		return assignGroupsToUserIntern(userId, departmentIdList);
	}

	@Override
	public List<String> getDefaultDepartments(String userId) {
		UserBO userBO = new UserBO((User) daoModule.load(User.class.getName(), userId));
		return userBO.getDefaultGroups();
	}

	/**
	 * After the defaults are written, the user's category resource is refreshed, and notifiers
	 * receive the names of the default departments that still resolve; ids with no group are
	 * skipped.
	 */
	@Override
	public boolean setDefaultDepartments(String userId, List<String> defaultDepartments) {
		UserBO userBO = new UserBO((User) daoModule.load(User.class.getName(), userId));
		userBO.setDefaultGroups(defaultDepartments);
		if (metadataModule != null) {
			CategoryResource res = new CategoryResource(userBO.getId(), userBO.getName(), userBO.getAlias(), userBO.getDesc(),
					"USER");
			metadataModule.addCategoryResource(res);
		}
		
		List<IUserManagerNotifier> notifierList = getNotifierList();
		if (notifierList != null) {
			List<String> groupNameList = new ArrayList<String>();
			for(String depId : defaultDepartments) {
				IDepartment dep = getDepartmentById(depId);
				if(dep != null)
					groupNameList.add(dep.getName());
			}
			
			try {
				for (int i = 0; i < notifierList.size(); i++) {
					notifierList.get(i).assignGroupsToUser(userBO.getName(), groupNameList);
				}
			} catch (Exception e) {
				throw new BOFException(UserManagerErrorCode.NOTIFY_USER_CREATE, e);
			}
		}
		
		return true;
	}
	
	/**
	 * hierId is a hierarchy name, as getCurrentHierarchyId returns it.
	 */
	@Override
	public IDepartment getDefaultDepartment(String userId, String hierId) {
		UserBO userBO = new UserBO((User) daoModule.load(User.class.getName(), userId));
		return userBO.getDefaultGroup(hierId);
	}

	/**
	 * Returns the topmost of the user's departments in the current hierarchy: a department is
	 * dropped when its parent is also one of them.
	 */
	public List<? extends IDepartment> getRootGrantableDepartmentsOfCurrentUser() {
		String userId = getCurrentUser().getId();
		stateModule.getCurrentHierarchy().getName();
		List<IDepartment> result = new ArrayList<IDepartment>();

		// 获取用户隶属的所有组织机构
		List<? extends IDepartment> deps = getDepartmentsOfUserInCurHier(userId);

		result.addAll(deps);
		for (IDepartment dep : deps) {
			IDepartment pdep = getParentDepartment(dep.getId());
			if (deps.contains(pdep))
				result.remove(dep);
		}
		return result;
	}
	
	public List<? extends IRole> getGrantableRolesOfCurUser() {
		String userId = stateModule.getCurrentUser().getId();
		UserBO userBO = UserManager.getInstance().getUserById(userId);
		return userBO.getGrantableRoles();
	}

	@Override
	public List<? extends IRole> getAssignedRolesOfUser(String userId) {
		UserBO userBO = UserManager.getInstance().getUserById(userId);
		return userBO.getAssignedRoles();
	}

	/**
	 * 返回角色的完整信息，包括角色的来源，是直接赋予还是通过组织机构自动获取
	 */
	@Override
	public List<? extends IRolesOfGroup> getAllRolesOfUserForClient(String userId) {
		// Delegates to UserBO.getAllRolesList; the user must exist.
		UserBO userBO = UserManager.getInstance().getUserById(userId);
		return userBO.getAllRolesList();
	}

	/**
	 * Merges the caller's grantable roles, the user's assigned roles and the user's inherited
	 * roles in that order, keeping the first occurrence of each role by equals.
	 */
	public List<? extends IRole> getUnionRolesOfUser(String userId) {
		List<? extends IRole> grantableRoles = this.getGrantableRolesOfCurUser();
		List<? extends IRole> assignedRoles = this.getAssignedRolesOfUser(userId);
		List<? extends IRole> inheritedRoles = this.getInheritedRolesOfUser(userId);
		List<IRole> result = new ArrayList<IRole>();
		for (IRole role : grantableRoles) {
			if (!result.contains(role))
				result.add(role);
		}
		for (IRole role : assignedRoles) {
			if (!result.contains(role))
				result.add(role);
		}
		for (IRole role : inheritedRoles) {
			if (!result.contains(role))
				result.add(role);
		}
		return result;
	}

	@Override
	public List<? extends IRole> getInheritedRolesOfUser(String userId) {
		UserBO userBO = UserManager.getInstance().getUserById(userId);
		return userBO.getInheritRoles();
	}

	@Override
	public List<? extends IRole> getAllRolesOfUser(String userId) {
		UserBO userBO = UserManager.getInstance().getUserById(userId);
		return userBO.getAllRoles();
	}

	/**
	 * Built-in users are refused. Notifiers receive the user's name with the assigned roles from
	 * before and after the change.
	 */
	@Override
	public boolean assignRolesToUser(String userId, List<String> roleIdList) {
		UserBO userBO = UserManager.getInstance().getUserById(userId);
		if(isBuiltIn(userId))
			throw new BOFException(UserManagerErrorCode.CANNOT_CHANGED_BUILTIN_USER_ROLE);
		
		// The before and after role lists are copied into new lists so the notifiers get separate
		// collections for each state.
		List<Role> tempBeforeRoles = userBO.getAssignedRoles();
		List<IRole> beforeRoles = new ArrayList<IRole>();
		for (Role role : tempBeforeRoles) {
			beforeRoles.add(role);
		}
		userBO.setAssignedRoles(roleIdList);
		if(metadataModule != null) {
			CategoryResource res = new CategoryResource(userBO.getId(),
					userBO.getName(), userBO.getAlias(), userBO.getDesc(),
					"USER");
			metadataModule.addCategoryResource(res);
		}
		List<Role> tempAfterRolesList = userBO.getAssignedRoles();
		List<IRole> afterRoles = new ArrayList<IRole>();
		for (Role role : tempAfterRolesList) {
			afterRoles.add(role);
		}
		
		List<IUserManagerNotifier> notifierList = getNotifierList();
		if (notifierList != null) {
			try {
				for (int i = 0; i < notifierList.size(); i++) {
					notifierList.get(i).assignRolesToUser(userBO.getName(),beforeRoles, afterRoles);
				}
			} catch (Exception e) {
				throw new BOFException(UserManagerErrorCode.NOTIFY_USER_CREATE,e);
			}
		}
		return true;
	}

	/**
	 * UserManager adds the users first. Notifiers then receive the role's name, or "" when the
	 * role is not found, with the raw user ids rather than user names.
	 */
	@Override
	public boolean assignUsersToRole(String roleId, List<String> userIdList) {
		 UserManager.getInstance().addUsersToRole(roleId, userIdList);
		 Role role=getRoleById(roleId);
		 String roleName="";
		 if(role!=null)
			 roleName=role.getName();
		 List<IUserManagerNotifier> notifierList = getNotifierList();
		 if (notifierList != null) {
			try {
				for (int i = 0; i < notifierList.size(); i++) {
					notifierList.get(i).assignUsersToRole(roleName ,userIdList);
				}
			} catch (Exception e) {
				throw new BOFException(UserManagerErrorCode.NOTIFY_USER_CREATE, e);
			}
		 }
		 if(metadataModule != null) {
			 CategoryResource res = new CategoryResource(role.getId(), role.getName(), role.getAlias(), role.getDesc(), "ROLE");
			 metadataModule.addCategoryResource(res);
		 }
		 return true;
	}
	
	/**
	 * Returns the role's assigned users who have at least one parent group accessible to the
	 * current user; the break keeps each user in the result once.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<? extends IUser> getCurUsersOfRole(String roleId) {
		List<User> result = new ArrayList<User>();
		String userId = stateModule.getCurrentUser().getId();
        getGroupsOfUserIntern(userId, false);
		RoleBO roleBO = UserManager.getInstance().getRoleById(roleId);
		List<User> userList= roleBO.getAssignedUsers();
		for (User user : userList)
		{
			List<Group> parentGroups = getGroupsOfUserIntern(user.getId(), false);
			for(Group group : parentGroups) {
				if(isGroupAccessibleOfCurUser(group.getId())) {
					result.add(user);
					break;
				}
			}
		}
				
		return result;
	}
	
	@Override
	public List<? extends IUser> getUsersOfRole(String roleId) {
		RoleBO roleBO = UserManager.getInstance().getRoleById(roleId);
		return roleBO.getAssignedUsers();
	}
	
	/**
	 * Collects the roles created by each parent group of the current user, departments included,
	 * by reloading every group through getGroupById.
	 */
	@Override
	public List<? extends IRole> getCreatedRolesOfCurrentUser() {
		UserBO currentUser = new UserBO((User) stateModule.getCurrentUser());
		List<? extends IGroup> groups = currentUser.getParentGroup();
		List<Role> result=new ArrayList<Role>();
		for(IGroup group:groups){
			Group gr=getGroupById(group.getId());
			result.addAll(gr.getCreatedRoles());
		}
		return result;
	}

	@Override
	public List<? extends IGroup> getSubGroups(String groupId) {
		return getSubGroupsIntern(groupId);
	}

	@Override
	public IGroup getParentGroup(String groupId) {
		return getParentGroupIntern(groupId);
	}

	@Override
	public boolean assignRolesToGroup(String groupId, List<IRoleForGroup> roleForGroupList) {
		return assignRolesToGroupIntern(groupId, roleForGroupList);
	}

	@Override
	public boolean assignGroupsToRole(String roleId, List<String> departmentIdList) {
		return assignGroupsToRoleIntern(roleId, departmentIdList);
	}

	@Override
	public List<? extends IRoleForGroup> getAssignedRolesOfGroup(String groupId) {
		return getAssignedRolesOfGroupIntern(groupId);
	}

	@Override
	public List<? extends IRole> getInheritedRolesOfGroup(String groupId) {
		return getInheritedRolesOfGroupIntern(groupId);
	}

	/**
	 * Same merge as getUnionRolesOfUser, with the group's directly assigned roles unwrapped from
	 * their role-for-group records.
	 */
	@Override
	public List<? extends IRole> getUnionRolesOfGroup(String groupId) {
		List<? extends IRole> grantableRoles = this.getGrantableRolesOfCurUser();
		List<? extends IRoleForGroup> assignedRoles = this.getAssignedRolesOfGroup(groupId);
		List<? extends IRole> inheritedRoles = this.getInheritedRolesOfGroup(groupId);
		List<IRole> result = new ArrayList<IRole>();
		for (IRole role : grantableRoles) {
			if (!result.contains(role))
				result.add(role);
		}
		for (IRoleForGroup role : assignedRoles) {
			if (!result.contains(role.getRole()))
				result.add(role.getRole());
		}
		for (IRole role : inheritedRoles) {
			if (!result.contains(role))
				result.add(role);
		}
		return result;
	}
	
	@Override
	public List<? extends IRole> getAllRolesOfGroup(String groupId) {
		GroupBO groupBO = UserManager.getInstance().getGroupById(groupId);
		return groupBO.getAllRoleList();
	}
	
	@Override
	public List<? extends IRole> getCreatedRolesOfGroup(String groupId) {
		List<Role> result=new ArrayList<Role>();
		Group gr=getGroupById(groupId);
		result.addAll(gr.getCreatedRoles());
		return result;
	}

	@Override
	public List<? extends IDepartment> getSubDepartments(String groupId) {
		return getSubGroupsIntern(groupId);
	}

	@Override
	public IDepartment getParentDepartment(String groupId) {
		return (IDepartment) getParentGroupIntern(groupId);
	}

	@Override
	public boolean assignRolesToDepartment(String groupId, List<IRoleForGroup> roleForGroupList) {
		return assignRolesToGroupIntern(groupId, roleForGroupList);
	}

	@Override
	public boolean assignDepartmentsToRole(String roleId, List<String> departmentIdList) {
		return assignGroupsToRoleIntern(roleId, departmentIdList);
	}

	@Override
	public List<? extends IRoleForGroup> getAssignedRolesOfDepartment(String groupId) {
		return getAssignedRolesOfGroupIntern(groupId);
	}

	@Override
	public List<? extends IRole> getInheritedRolesOfDepartment(String groupId) {
		return getInheritedRolesOfGroupIntern(groupId);
	}

	@Override
	public List<? extends IRole> getUnionRolesOfDepartment(String groupId) {
		List<? extends IRole> grantableRoles = this.getGrantableRolesOfCurUser();
		List<? extends IRoleForGroup> assignedRoles = this.getAssignedRolesOfDepartment(groupId);
		List<? extends IRole> inheritedRoles = this.getInheritedRolesOfDepartment(groupId);
		List<IRole> result = new ArrayList<IRole>();
		for (IRole role : grantableRoles) {
			if (!result.contains(role))
				result.add(role);
		}
		for (IRoleForGroup role : assignedRoles) {
			if (!result.contains(role.getRole()))
				result.add(role.getRole());
		}
		for (IRole role : inheritedRoles) {
			if (!result.contains(role))
				result.add(role);
		}
		return result;
	}

	/**
	 * The list from the security service is sorted in place with FunctionComparator, so it must be
	 * mutable.
	 */
	@Override
	public List<? extends IFunction> getFunctionsByRoleId(String roleId) {
		List<Function> funcList = securityService.getFunctionsByRoleId(roleId);
		Collections.sort(funcList, new FunctionComparator());
		return funcList;
	}

	/**
	 * The operate check comes first, then the id check, and the built-in "ADMINS" role is refused;
	 * functions of that role change only through setFunctionsOfRoleIntern.
	 */
	@Override
	public boolean setFunctionsOfRole(String roleId, List<String> functionList) {
		UserManager.getInstance().assertCanOperateRole(roleId);
		if (roleId == null || roleId.equals("")) {
			throw new BOFException(UserManagerErrorCode.ROLEID_IS_NULL);
		}
		if (roleId.equals("ADMINS")) {
			throw new BOFException(UserManagerErrorCode.CANNOT_SET_BUILTIN_ROLE_FUNCTION);
		}
		securityService.setFunctionsOfRole(roleId, functionList);
		return true;
	}

	/**
	 * 为角色设置功能，不做是否是内置角色的判断。
	 */
	public boolean setFunctionsOfRoleIntern(String roleId,
			List<String> functionList) {
		// Same operate and id checks as setFunctionsOfRole, without the "ADMINS" refusal.
		UserManager.getInstance().assertCanOperateRole(roleId);
		if (roleId == null || roleId.equals("")) {
			throw new BOFException(UserManagerErrorCode.ROLEID_IS_NULL);
		}
		securityService.setFunctionsOfRole(roleId, functionList);
		return true;
	}

	public boolean isBuiltIn(String id) {
		return UserManager.getInstance().isBuiltIn(id);
	}

	/**
	 * The user must exist; isGroupAdmin below reads the group-admin flag the same way.
	 */
	@Override
	public boolean isAdmin(String userId) {
		UserBO userBO = UserManager.getInstance().getUserById(userId);
		return userBO.isAdmin();
	}
	
	@Override
	public boolean isGroupAdmin(String userId) {
		UserBO userBO = UserManager.getInstance().getUserById(userId);
		return userBO.isGroupAdmin();
	}
	
	/**
	 * True only for a group admin who is also a member of the "DEPARTMENT" root as returned by
	 * getGroupsOfUser.
	 */
	@Override
	public boolean isGroupAdminOfRootGroup(String userId) {
		if(isGroupAdmin(userId)) {
			List<? extends IGroup> groupsList=getGroupsOfUser(userId);
			for (IGroup group : groupsList) {
				if (group.getId().equals("DEPARTMENT")) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * An empty session raises SESSION_INVALID rather than failing on a null user.
	 */
	@Override
	public boolean isCurrentUserAdmin() {
		if(stateModule.getCurrentUser() == null) {
			throw new BOFException(CommonErrorCode.SESSION_INVALID);
		}
		UserBO userBO = new UserBO((User) stateModule.getCurrentUser());
		return userBO.isAdmin();
	}

	@Override
	public boolean assertCurrentUserCanUpdateRole(String roleId) {
		return false;
	}
	
	/**
	 * True for system admins and for any group admin; an empty session raises SESSION_INVALID.
	 */
	@Override
	public boolean canCurrentUserOperateUserManager() {
		if(stateModule.getCurrentUser() == null) {
			throw new BOFException(CommonErrorCode.SESSION_INVALID);
		}
		String userId = stateModule.getCurrentUser().getId();
		return isAdmin(userId) || isGroupAdmin(userId);
	}

	@Override
	public List<Boolean> groupIsDescend(String groupId) {
		return null;
	}

	/**
	 * Returns a two-element list: the direct sub-groups first, then the group's direct users.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List getSubGroupsAndUsers(String groupId) {
		List result = new ArrayList();
		result.add(getSubGroups(groupId));
		result.add(getUsersOfGroup(groupId));
		return result;
	}

	/**
	 * Only the flag "0" counts as user-created; a null flag or any other value counts as built-in.
	 * Example: a flag of "1" or null blocks deleteFunction. The function must be visible to the
	 * session's system.
	 */
	public boolean isBuiltInFunction(String functionId) {
		IFunction function = getFunctionById(functionId);
		if(function.isBuiltIn()==null)
		{
			return true;
		}
		if(function.isBuiltIn().equals("0")){
			return false;
		}
		return true;
	}

	/**
	 * 根据当前系统内的版本，检查是否与cVersion一致
	 */
	public boolean checkVersion(String cVersion){
		// Reads at most 100 bytes of the version file through the servlet context, decodes them
		// with the platform default charset and compares the text exactly, so a trailing newline
		// makes the check fail. A missing file, an empty file (read returns -1) or any other
		// exception makes the result true.
		try{
			InputStream is = stateModule.getSession().getServletContext().getResourceAsStream("/vision/version.txt");
			byte[] bs = new byte[100];
			int len = is.read(bs);
			is.close();
			String sVersion = new String(bs,0,len);
			return cVersion.equals(sVersion);
		}catch(Exception e){
			return true;
		}
	}
	
	public IUserProperty getUserPropertyByName(String propName) {
		return null;
	}

	public String getUserPropertyValue(String propName) {
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<? extends IHierarchy> getAllHierarchy() {
		// Returns every stored hierarchy, unfiltered.
		List<? extends IHierarchy> result = daoModule.findAll(Hierarchy.class.getName());
		return result;
	}

	/**
	 * 创建一个新的层次
	 */
	@Override
	public String createHierarchy(String hierName, String hierAlias, String hierDesc) {
		// Admin only. The name must be non-empty, must not be "GROUP" and must match no existing
		// hierarchy name or group name; the alias must match no hierarchy alias or group alias.
		final String userId = stateModule.getCurrentUser().getId();
		if (!isAdmin(userId))
			throw new BOFException(UserManagerErrorCode.USER_IS_NOT_ADMIN);
		if(hierName == null || hierName.equals(""))
			throw new BOFException(UserManagerErrorCode.Hierarchy_NAME_IS_NULL);
		if(hierName.equals("GROUP"))
			throw new BOFException(UserManagerErrorCode.Hierarchy_NAME_EXIST);
		if(daoModule.findByNamedQueryUnique("Hierarchy.getByName", new Object[] { hierName }) != null)
			throw new BOFException(UserManagerErrorCode.Hierarchy_NAME_EXIST);
		if(daoModule.findByNamedQueryUnique("Hierarchy.getByAlias", new Object[] { hierAlias }) != null)
			throw new BOFException(UserManagerErrorCode.Hierarchy_ALIAS_EXIST);
		if(UserManager.getInstance().isExistGroupName(hierName))
			throw new BOFException(UserManagerErrorCode.Hierarchy_NAME_EXIST);
		if(UserManager.getInstance().isExistGroupAlias(hierAlias))
			throw new BOFException(UserManagerErrorCode.Hierarchy_ALIAS_EXIST);
		Group group = new Group();
		group.setId(UUIDGenerator.generate());
		group.setName(hierName);
		group.setAlias(hierAlias);
		group.setDesc(hierDesc);
		// Setting the code to the hierarchy name makes the new root group count as a department.
		group.setDepartmentCode(hierName);
		daoModule.save(group);
		HierarchyNode rootNode = new HierarchyNode();
		rootNode.setId(UUIDGenerator.generate());
		rootNode.setGroup(group);
		// The root node is keyed by hierarchy name, which is also what the session's current
		// hierarchy uses as its id; the Hierarchy record itself gets a generated id.
		rootNode.setHierarchyId(hierName);
		daoModule.save(rootNode);
		String hierId = UUIDGenerator.generate();
		Hierarchy hierInfo = new Hierarchy();
		hierInfo.setId(hierId);
		hierInfo.setName(hierName);
		hierInfo.setAlias(hierAlias);
		hierInfo.setDesc(hierDesc);
		hierInfo.setRootNode(rootNode);
		daoModule.save(hierInfo);
		List<String> newDeps = new ArrayList<String>();
		// ADMIN's new membership list is its existing departments plus the new root;
		// assignDepartmentsToBuiltInUser then adds ADMIN's plain groups and writes the list with
		// force set.
		User admin = (User) daoModule.load(User.class.getName(), "ADMIN");
		List<Group> groups = admin.getAssignedGroups();
		for(Group grp : groups) {
			if(grp.isDepartment())
				newDeps.add(grp.getId());
		}
		newDeps.add(rootNode.getGroup().getId());
		assignDepartmentsToBuiltInUser("ADMIN", newDeps);
		// ADMIN的所有组关联都设为默认
		List<GroupToUser> gtuList = admin.getGroupToUserList();
		for (GroupToUser gtu : gtuList) {
			gtu.setDefault(true);
		}
		return hierId;
	}

	/**
	 * 根据层次Id获取层次信息
	 */
	@Override
	public Hierarchy getHierarchyById(String id) {
		// Takes the generated hierarchy id, not the hierarchy name that getCurrentHierarchyId
		// returns.
		return (Hierarchy) daoModule.load(Hierarchy.class.getName(), id);
	}

	/**
	 * 删除指定Id的层次，如果层次的根节点下有子层次，则不能删除
	 */
	@Override
	public boolean deleteHierarchy(String id) {
		// Checks in order: id present, hierarchy exists, admin caller, not built-in, and the root
		// node has no sub-hierarchies.
		if(id == null || id.equals(""))
			throw new BOFException(UserManagerErrorCode.Hierarchy_IS_NOT_EXIST);
		Hierarchy hier = this.getHierarchyById(id);
		if(hier == null)
			throw new BOFException(UserManagerErrorCode.Hierarchy_IS_NOT_EXIST);
		String userId = stateModule.getCurrentUser().getId();
		if (!isAdmin(userId))
			throw new BOFException(UserManagerErrorCode.USER_IS_NOT_ADMIN);
		if(isBuiltIn(id))
			throw new BOFException(UserManagerErrorCode.CANNOT_DELETE_BUILTIN_HIERARCHY);
		HierarchyNode rootNode = hier.getRootNode();
		if(rootNode.getSubHierarchies().size() > 0)
			throw new BOFException(UserManagerErrorCode.CANNOT_DELETE_NONEMPTY_HIERARCHY);
		// 从ADMIN中删除关联
		User admin = (User) daoModule.load(User.class.getName(), "ADMIN");
		// ADMIN's first link to the root group is deleted and removed from both the group's and
		// ADMIN's lists; the break ends the iteration right after the list is changed.
		List<GroupToUser> gtuList = rootNode.getGroup().getGroupToUserList();
		Iterator<GroupToUser> iter = gtuList.iterator();
		while(iter.hasNext()) {
			GroupToUser gtu = iter.next();
			if (gtu.getUser().getId().equals("ADMIN")) {
				daoModule.delete(gtu);
				gtuList.remove(gtu);
				admin.getGroupToUserList().remove(gtu);
				break;
			}
		}
		// 删除层次下的组织机构
		Group group = rootNode.getGroup();
		// UserManager.deleteGroup runs with this hierarchy as the session's current one, and the
		// session keeps that setting after this method returns.
		setCurrentHierarchyId(hier.getName());
		UserManager.getInstance().deleteGroup(group.getId());
		daoModule.delete(rootNode);
		daoModule.delete(hier);
		return true;
	}

	/**
	 * 更新层次的别名和描述
	 */
	@Override
	public boolean updateHierarchy(String hierId, String hierAlias, String hierDesc) {
		// Admin only; the name cannot change, and the alias is checked for uniqueness only when it
		// changes.
		final String userId = stateModule.getCurrentUser().getId();
		if (!isAdmin(userId))
			throw new BOFException(UserManagerErrorCode.USER_IS_NOT_ADMIN);
		if(hierId == null || hierId.equals(""))
			throw new BOFException(UserManagerErrorCode.Hierarchy_IS_NOT_EXIST);
		Hierarchy hier = this.getHierarchyById(hierId);
		if(hier == null)
			throw new BOFException(UserManagerErrorCode.Hierarchy_IS_NOT_EXIST);
		if(!hier.getAlias().equals(hierAlias) && daoModule.findByNamedQueryUnique("Hierarchy.getByAlias", new Object[] { hierAlias }) != null)
			throw new BOFException(UserManagerErrorCode.Hierarchy_ALIAS_EXIST);
		hier.setAlias(hierAlias);
		hier.setDesc(hierDesc);
		daoModule.update(hier);
		return true;
	}

	/**
	 * Returns the current hierarchy's name, which serves as its id in the session and in the
	 * hierarchy-scoped lookups here.
	 */
	@Override
	public String getCurrentHierarchyId() {
		return stateModule.getCurrentHierarchy().getName();
	}

	/**
	 * Looks the hierarchy up by name; an unknown name stores null as the current hierarchy.
	 */
	@Override
	public void setCurrentHierarchyId(String hierId) {
		Hierarchy hier = (Hierarchy) daoModule.findByNamedQueryUnique("Hierarchy.getByName", new Object[] { hierId });
		stateModule.setCurrentHierarchy(hier);
	}

	/**
	 * User attributes are keyed by user id plus key; this saves a new record.
	 */
	@Override
	public boolean addUserAttribute(String userId, String key, String value, String longValue) {
		UserAttribute userAttr = new UserAttribute();
		userAttr.setUserId(userId);
		userAttr.setKey(key);
		userAttr.setValue(value);
		userAttr.setLongValue(longValue);
		daoModule.save(userAttr);
		return true;
	}

	/**
	 * Deletes by the composite user id and key.
	 */
	@Override
	public boolean removeUserAttribute(String userId, String key) {
		UserAttributeKey id = new UserAttributeKey();
		id.setUserId(userId);
		id.setKey(key);
		daoModule.deleteById(UserAttribute.class.getName(), id);
		return true;
	}

	/**
	 * The attribute must already exist, since the loaded record is changed in place and saved.
	 */
	@Override
	public boolean updateUserAttribute(String userId, String key, String value, String longValue) {
		UserAttributeKey id = new UserAttributeKey();
		id.setUserId(userId);
		id.setKey(key);
		UserAttribute userAttr = (UserAttribute) daoModule.load(UserAttribute.class.getName(), id);
		userAttr.setValue(value);
		userAttr.setLongValue(longValue);
		daoModule.update(userAttr);
		return true;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<? extends IExtensionAttribute> getAllUserAttributes(String userId) {
		List<? extends IExtensionAttribute> result = daoModule.findByNamedQuery("UserAttribute.getByUser", new Object[] {userId});
		return result;
	}

	@Override
	public IExtensionAttribute getUserAttribute(String userId, String key) {
		UserAttributeKey id = new UserAttributeKey();
		id.setUserId(userId);
		id.setKey(key);
		UserAttribute userAttr = (UserAttribute) daoModule.load(UserAttribute.class.getName(), id);
		return userAttr;
	}

	@Override
	public boolean addGroupAttribute(String groupId, String key, String value, String longValue) {
		GroupAttribute groupAttr = new GroupAttribute();
		groupAttr.setGroupId(groupId);
		groupAttr.setKey(key);
		groupAttr.setValue(value);
		groupAttr.setLongValue(longValue);
		daoModule.save(groupAttr);
		return true;
	}

	@Override
	public boolean removeGroupAttribute(String groupId, String key) {
		GroupAttributeKey id = new GroupAttributeKey();
		id.setGroupId(groupId);
		id.setKey(key);
		daoModule.deleteById(GroupAttribute.class.getName(), id);
		return true;
	}

	@Override
	public boolean updateGroupAttribute(String groupId, String key, String value, String longValue) {
		GroupAttributeKey id = new GroupAttributeKey();
		id.setGroupId(groupId);
		id.setKey(key);
		GroupAttribute groupAttr = (GroupAttribute) daoModule.load(GroupAttribute.class.getName(), id);
		groupAttr.setValue(value);
		groupAttr.setLongValue(longValue);
		daoModule.update(groupAttr);
		return true;
	}

	/**
	 * Reads the group's attributes through the "GroupConfig.getByGroup" named query.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public List<? extends IExtensionAttribute> getAllGroupAttributes(String groupId) {
		List<? extends IExtensionAttribute> result = daoModule.findByNamedQuery("GroupConfig.getByGroup", new Object[] {groupId});
		return result;
	}

	@Override
	public IExtensionAttribute getGroupAttribute(String groupId, String key) {
		GroupAttributeKey id = new GroupAttributeKey();
		id.setGroupId(groupId);
		id.setKey(key);
		GroupAttribute groupAttr = (GroupAttribute) daoModule.load(GroupAttribute.class.getName(), id);
		return groupAttr;
	}
	
	/**
	 * Departments are groups with a department code, so the department attribute methods reuse the
	 * group attribute storage unchanged.
	 */
	@Override
	public boolean addDepartmentAttribute(String departmentId, String key,
			String value, String longValue) {
		return addGroupAttribute(departmentId, key, value, longValue);
	}

	@Override
	public boolean removeDepartmentAttribute(String departmentId, String key) {
		return removeGroupAttribute(departmentId, key);
	}

	@Override
	public boolean updateDepartmentAttribute(String departmentId, String key,
			String value, String longValue) {
		return updateGroupAttribute(departmentId, key, value, longValue);
	}

	@Override
	public List<? extends IExtensionAttribute> getAllDepartmentAttributes(
			String departmentId) {
		return this.getAllGroupAttributes(departmentId);
	}

	@Override
	public IExtensionAttribute getDepartmentAttribute(String departmentId,
			String key) {
		return this.getGroupAttribute(departmentId, key);
	}

	/**
	 * Package-private; loginFor uses it to record the system id in the session.
	 */
	void setSystemId(String systemId) {
		stateModule.setSystemId(systemId);
	}
	
	/**
	 * Created eagerly when the class loads. Calls written as userManagerModule.x go through this
	 * shared instance and its injected fields rather than through this.
	 */
	private static UserManagerModule userManagerModule = new UserManagerModule();

	/**
	 * Injected through setDaoModule; used for every direct entity load, save, delete and named
	 * query.
	 */
	IDAOModule daoModule;
	
	IStateModule stateModule;
	
	/**
	 * Built by activate from the framework's "usermanager" element; getFunctionConfig and
	 * getMyPasswordModifyConfig read it, and it also supplies the servlet context given to
	 * notifiers.
	 */
	UserManagerConfig userManagerConfig;
	
	IFramework framework;
	
	IOperationLogModule logModule;
	
	IMetadataModule metadataModule;
	
	/**
	 * Created by activate; login, switchUser, function-access checks and role-function reads all
	 * depend on it.
	 */
	SecurityService securityService;

	/**
	 * The session attribute that holds the password of the session's login.
	 */
	private static final String PASSWORD = "bof.usermanager.password";
	
	ISystemConfigService systemConfigService;
	/**
	 * Protected so the only instance comes from the static field, while subclasses remain
	 * possible.
	 */
	protected UserManagerModule() {
	}

	public static UserManagerModule getInstance(){
		return userManagerModule;
	}
	
	/**
	 * Cache for the loaded notifiers. It stays null when the configuration names none, so the
	 * configuration is read again on every call in that case.
	 */
	private List<IUserManagerNotifier> notifierList = null;

	/**
	 * Loads notifiers once from the "usermanagerNotifier-class" element inside the framework's
	 * "usermanager" element. Each child element's text is a class name that is instantiated
	 * through its no-argument constructor and configured with the servlet context.
	 */
	private List<IUserManagerNotifier> getNotifierList(){
		if (notifierList != null){
			return notifierList;
		}
		List<String> userManagerNotifierClassList =null;
		try {
			// Without a framework there is no configuration, and null means no notifiers to every
			// caller.
			if(framework == null)
				return null;
			Element userManagerElement = XmlUtility.getChildElementByTagName(
					framework.getFrameworkConfiguraion().getDocument()
							.getDocumentElement(), "usermanager");
			Element notifierClassElement = XmlUtility.getChildElementByTagName(userManagerElement, "usermanagerNotifier-class");
			if(notifierClassElement==null)
			{
				return null;
			}
			userManagerNotifierClassList = new ArrayList<String>();
			 NodeList nodeList = notifierClassElement.getChildNodes();
			if(nodeList.getLength()==0)
			{
				return null;
			}
			  // Only element children are read, so whitespace text between them is ignored. An
			  // element holding only whitespace yields an empty class list, which is cached as an
			  // empty notifier list.
			  for (int i = 0; i < nodeList.getLength(); i++) {
			  Node child = nodeList.item(i); 
			  if (Node.ELEMENT_NODE == child.getNodeType()) { 
			   String className= child.getFirstChild().getNodeValue(); 
			   userManagerNotifierClassList.add(className); 
			  } 
			 } 
		} catch (Exception ex) {
			throw new BOFException(UserManagerErrorCode.NOTIFY_INIT_FAIL, ex);
		}
		ServletContext context = (ServletContext) userManagerConfig.getServletContext();
		if (notifierList == null) {
			try {
				notifierList = new ArrayList<IUserManagerNotifier>();
					for (int i = 0; i < userManagerNotifierClassList.size(); i++) {
						IUserManagerNotifier notifier = (IUserManagerNotifier) Class.forName(userManagerNotifierClassList.get(i)).newInstance();
						notifier.config(context);
						notifierList.add(notifier);
					}
			} catch (Exception e) {
				// Clearing the cache on failure lets the next call retry the whole load instead of
				// using a partial list.
				notifierList = null;
				throw new BOFException(UserManagerErrorCode.NOTIFY_INIT_FAIL, e);
			}
		}
		return notifierList;
	}

	/**
	 * The persistent classes are registered with the DAO before any query can run on them.
	 */
	@Override
	public void activate() {
		daoModule.addPOJOClass(User.class);
		daoModule.addPOJOClass(Group.class);
		daoModule.addPOJOClass(HierarchyNode.class);
		daoModule.addPOJOClass(Hierarchy.class);
		daoModule.addPOJOClass(Role.class);
		daoModule.addPOJOClass(GroupToRole.class);
		daoModule.addPOJOClass(GroupToUser.class);
		daoModule.addPOJOClass(Function.class);
		daoModule.addPOJOClass(GroupAttribute.class);
		daoModule.addPOJOClass(GroupExp.class);
		daoModule.addPOJOClass(UserAttribute.class);
		
		// Configuration is loaded only when a framework was injected; without it userManagerConfig
		// stays null and notifiers are never loaded.
		if(framework != null) {
			userManagerConfig = new UserManagerConfig();
			Element userManagerElement = XmlUtility.getChildElementByTagName(
					framework.getFrameworkConfiguraion().getDocument().getDocumentElement(), "usermanager");
			XmlUtility.loadObject(userManagerElement, userManagerConfig);
			userManagerConfig.setServletContext(framework.getServletContext());
		}
		
		// Created last, so login and function-access calls work only after activate has run.
		securityService = new SecurityServiceImpl();
	}

	@Override
	public void setFramework(IFramework framework) {
		this.framework = framework;
	}

	public IDAOModule getDaoModule() {
		return daoModule;
	}

	public void setDaoModule(IDAOModule daoModule) {
		this.daoModule = daoModule;
	}

	public IStateModule getStateModule() {
		return stateModule;
	}

	public void setStateModule(IStateModule stateModule) {
		this.stateModule = stateModule;
	}
	
	public UserManagerConfig getUserManagerConfig() {
		return userManagerConfig;
	}

	public void setUserManagerConfig(UserManagerConfig userManagerConfig) {
		this.userManagerConfig = userManagerConfig;
	}

	public IFramework getFramework() {
		return framework;
	}

	public IOperationLogModule getLogModule() {
		return logModule;
	}

	public void setLogModule(IOperationLogModule logModule) {
		this.logModule = logModule;
	}
	
	public IMetadataModule getMetadataModule() {
		return metadataModule;
	}

	public void setMetadataModule(IMetadataModule metadataModule) {
		this.metadataModule = metadataModule;
	}
	
	/**
	 * Returns the password stored by login, loginFromDB or loginFor, an empty string after
	 * switchUser, or null when none of them ran in this session.
	 */
	public String getCurrentUserPassword(){
		return (String) stateModule.getSession().getAttribute(PASSWORD);
	}
	
	/**
	 * Rebuilds the role's function id list without funcId and writes it back, which refuses the
	 * "ADMINS" role.
	 */
	private void removeFunctionFromRole(String roleId, String funcId) {
		List<String> funcs = new ArrayList<String>();
		List<? extends IFunction> funcList = getFunctionsByRoleId(roleId);
		for (IFunction f : funcList) {
			if(f.getId().equals(funcId)) continue;
			funcs.add(f.getId());
		}
		setFunctionsOfRole(roleId, funcs);
	}
	
	/**
	 * Same as removeFunctionFromRole, but writes through setFunctionsOfRoleIntern so "ADMINS" is
	 * accepted; deleteFunction uses it.
	 */
	private void removeFunctionFromRoleIntern(String roleId, String funcId) {
		List<String> funcs = new ArrayList<String>();
		List<? extends IFunction> funcList = getFunctionsByRoleId(roleId);
		for (IFunction f : funcList) {
			if(f.getId().equals(funcId)) continue;
			funcs.add(f.getId());
		}
		setFunctionsOfRoleIntern(roleId, funcs);
	}

	/**
	 * Null fails and an empty string passes; otherwise every character must be a letter, digit,
	 * hyphen or underscore. The pattern is anchored at both ends, so find tests the whole string.
	 * Example: "REPORT_01" passes and "a b" fails.
	 */
	private boolean isCode(String value) {
		if (value == null)
			return false;
		if (value.length() == 0)
			return true;
		String regEx = "^[A-Za-z0-9\\-_]+$";
		Pattern pattern = Pattern.compile(regEx);
		Matcher matcher = pattern.matcher(value);
		return matcher.find();
	}
	
	private void addFunctionToRole(String roleId, String funcId) {
		List<String> funcs = new ArrayList<String>();
		List<? extends IFunction> funcList = getFunctionsByRoleId(roleId);
		for (IFunction f : funcList) {
			funcs.add(f.getId());
		}
		funcs.add(funcId);
		setFunctionsOfRole(roleId, funcs);
	}
	
	/**
	 * Appends funcId to the role's current function ids without a duplicate check and writes
	 * through the Intern path, which accepts the "ADMINS" role that createFunction targets.
	 */
	private void addFunctionToRoleIntern(String roleId, String funcId) {
		List<String> funcs = new ArrayList<String>();
		List<? extends IFunction> funcList = getFunctionsByRoleId(roleId);
		for (IFunction f : funcList) {
			funcs.add(f.getId());
		}
		funcs.add(funcId);
		setFunctionsOfRoleIntern(roleId, funcs);
	}
	
	/**
	 * Appends the user's plain-group ids to the caller's list, which must be mutable, and writes
	 * the memberships with force set to true; the public assign methods pass false.
	 */
	private boolean assignDepartmentsToBuiltInUser(String userId, List<String> groupId) {
		List<? extends IGroup> groups = getGroupsOfUser(userId);
		for(IGroup group : groups) {
			groupId.add(group.getId());
		}
		return this.assignGroupsToUserIntern(userId, groupId, true);
	}
	
	/**
	 * Collects the group's direct users and those of every descendant; the set keeps a user who
	 * sits in several sub-groups once.
	 */
	private Set<User> getUsersOfGroupRecursively(IGroup group) {
		GroupBO groupBO = new GroupBO((Group) group);
		Set<User> result = new HashSet<User>();
		result.addAll(groupBO.getAssignedUsers());
		List<Group> subGroups = groupBO.getSubGroups();
		for(Group subGroup : subGroups) {
			result.addAll(getUsersOfGroupRecursively(subGroup));
		}
		return result;
	}
	
	/**
	 * Shared by createGroup and createDepartment: an empty depCode creates a plain group and a
	 * non-empty one a department. Both are registered as "GROUP" category resources and logged
	 * with ADDGROUP before notifiers run.
	 */
	private String createGroupIntern(String parentGroupId, String groupName, String groupAlias,
			String desc, String depCode, boolean isRoot) {
		GroupBO groupBO = UserManager.getInstance().createGroup(groupName, groupAlias, desc, parentGroupId, depCode, isRoot);
		
		if(metadataModule != null) {
			CategoryResource res = new CategoryResource(groupBO.getId(), groupName, groupAlias, desc, "GROUP");
			metadataModule.addCategoryResource(res);
		}
		
		OperationLog.getInstance().addOperationLog(OperationType.ADDGROUP, groupBO.getId(), groupName,groupAlias);
		
		List<IUserManagerNotifier> notifierList = getNotifierList();
		if (notifierList != null) {
			try {
				for (int i = 0; i < notifierList.size(); i++) {
					notifierList.get(i).createGroup(parentGroupId, groupName, groupAlias, desc);
				}
			} catch (Exception e) {
				throw new BOFException(UserManagerErrorCode.NOTIFY_GROUP_CREATE,e);
			}
		}
		return groupBO.getId();
	}

	/**
	 * Shared by updateGroup and updateDepartment. A null or empty id and an unknown group raise
	 * NOT_EXIST_GROUP.
	 */
	private boolean updateGroupIntern(String groupId, String groupAlias, String desc, String depCode) {
		if (groupId == null || groupId.equals(""))
			throw new BOFException(UserManagerErrorCode.NOT_EXIST_GROUP);
		
		GroupBO groupBO = UserManager.getInstance().getGroupById(groupId);
		if (groupBO == null)
			throw new BOFException(UserManagerErrorCode.NOT_EXIST_GROUP);
		Group pGroup = groupBO.getParentGroup();
		String pGroupId = "";
		if (pGroup != null) {
			pGroupId = pGroup.getId();
		} else {
			pGroupId = "";
		}
		// Permission is checked on the parent group; a root group passes an empty id.
		UserManager.getInstance().assertCanOperateGroup(pGroupId, true);

		groupBO.update(groupAlias, desc, depCode);
		
		if(metadataModule != null) {
			CategoryResource res = new CategoryResource(groupBO.getId(), groupBO.getName(), groupAlias, desc, "GROUP");
			metadataModule.addCategoryResource(res);
		}
		
		OperationLog.getInstance().addOperationLog(OperationType.UPDATEGROUP, "用户组编号："+groupId+";用户组别名："+groupAlias);
		
		List<IUserManagerNotifier> notifierList = getNotifierList();
		if (notifierList != null) {
			try {
				for (int i = 0; i < notifierList.size(); i++) {
					notifierList.get(i).updateGroup(groupId, groupBO.getName(), groupAlias, desc, depCode);
				}
			} catch (Exception e) {
				throw new BOFException(UserManagerErrorCode.NOTIFY_GROUP_UPDATE, e);
			}
		}
		
		return true;
	}

	/**
	 * Shared by deleteGroup and deleteDepartment. The group is fetched before deletion so its name
	 * and alias are still available to the log and the notifiers.
	 */
	private boolean deleteGroupIntern(String groupId) {
		if (groupId == null || groupId.equals(""))
			throw new BOFException(UserManagerErrorCode.NOT_EXIST_GROUP);
		
		Group group = this.getGroupById(groupId);
		if (group == null)
			throw new BOFException(UserManagerErrorCode.NOT_EXIST_GROUP);
		
		UserManager.getInstance().deleteGroup(groupId);
		
		if(metadataModule != null) {
			metadataModule.deleteDocument(groupId);
		}
		
		OperationLog.getInstance().addOperationLog(OperationType.DELETEGROUP, groupId,group.getName(),group.getAlias());
		
		List<IUserManagerNotifier> notifierList = getNotifierList();
		if (notifierList != null) {
			try {
				for (int i = 0; i < notifierList.size(); i++) {
					notifierList.get(i).deleteGroup(group.getName());
				}
			} catch (Exception e) {
				throw new BOFException(UserManagerErrorCode.NOTIFY_GROUP_DELETE, e);
			}
		}
		
		return true;
	}
	
	/**
	 * Moves the "GROUP" root to the front and keeps the other roots in query order. Example: roots
	 * D1, GROUP, D2 become GROUP, D1, D2. getRootGroup and getRootDepartments rely on that first
	 * slot.
	 */
	@SuppressWarnings("unchecked")
	private List<Group> getRootGroupsIntern() {
		Group group=null;
		List result = new ArrayList();
		List hiers = daoModule.findByNamedQuery("HierarchyNode.getRoot", new Object[0]);
		for (int i = 0; i < hiers.size(); i++) {
			HierarchyNode hier = (HierarchyNode) hiers.get(i);
			if (hier.getGroup().getId().equals("GROUP")) {
				group = hier.getGroup();
			} else 
				result.add(hier.getGroup());
		}
		if(null!=group)
			result.add(0, group);
		return (List<Group>)  result;
	}
	
	private Group getGroupByIdIntern(String id) {
		GroupBO groupBO = UserManager.getInstance().getGroupById(id);
		if (null==groupBO) {
			return null;
		}
		return groupBO.toGroup();
	}
	
	/**
	 * Unlike getGroupByIdIntern, an unknown name throws NOT_EXIST_GROUP instead of returning null.
	 */
	private IGroup getGroupByNameIntern(String name) {
		GroupBO groupBO = UserManager.getInstance().getGroupByName(name);
		if (groupBO == null) {
			throw new BOFException(UserManagerErrorCode.NOT_EXIST_GROUP).setDetail("没有找到用户组！");
		}
		return groupBO.toGroup();
	}
	
	/**
	 * Returns null for an unknown group, which callers such as getGrantableUsersOfDepartment pass
	 * on.
	 */
	private List<? extends IUser> getUsersOfGroupIntern(String groupId) {
		GroupBO groupBO = UserManager.getInstance().getGroupById(groupId);
		if (groupBO == null)
			return null;
		return groupBO.getAssignedUsers();
	}

	/**
	 * The flag chooses between memberships in the session's current hierarchy and memberships in
	 * all hierarchies; the user must exist.
	 */
	@SuppressWarnings("unchecked")
	private List<Group> getGroupsOfUserIntern(String userId, boolean inCurHierarchy) {
		UserBO userBO = UserManager.getInstance().getUserById(userId);
		if(inCurHierarchy)
			return userBO.getParentGroupInCurHierarchy();
		else
			return userBO.getParentGroup();
	}

	/**
	 * Returns false without a change for an unknown user; otherwise it replaces the memberships
	 * and refreshes the user's category resource.
	 */
	private boolean assignGroupsToUserIntern(String userId, List<String> groupIdList, boolean force) {
		UserBO userBO = UserManager.getInstance().getUserById(userId);
		if (userBO != null) {
			userBO.setAssignedGroups(groupIdList, force);
			
			if (metadataModule != null) {
				CategoryResource res = new CategoryResource(userBO.getId(),
						userBO.getName(), userBO.getAlias(), userBO.getDesc(),
						"USER");
				metadataModule.addCategoryResource(res);
			}
			
			return true;
		}
		return false;
	}
	
	private boolean assignGroupsToUserIntern(String userId, List<String> groupIdList) {
		return assignGroupsToUserIntern(userId, groupIdList, false);
	}
	
	@SuppressWarnings("unchecked")
	private List<Group> getSubGroupsIntern(String groupId) {
		GroupBO groupBO = UserManager.getInstance().getGroupById(groupId);
		return groupBO.getSubGroups();
	}

	/**
	 * The group must exist; a root group yields null, which ends the upward walks in
	 * isGroupAccessibleOfCurUser and isUserOfGroupRecursively.
	 */
	private Group getParentGroupIntern(String groupId) {
		GroupBO groupBO = UserManager.getInstance().getGroupById(groupId);
		return groupBO.getParentGroup();
	}
	
	/**
	 * A null list returns false without changing anything; an unknown group raises
	 * NOT_EXIST_GROUP.
	 */
	@SuppressWarnings("unchecked")
	private boolean assignRolesToGroupIntern(String groupId, List<IRoleForGroup> groupToRoleList) {
		if (groupToRoleList == null)
			return false;
		GroupBO groupBO = UserManager.getInstance().getGroupById(groupId);
		if (groupBO == null)
			throw new BOFException( UserManagerErrorCode.NOT_EXIST_GROUP);
		
		// Each assignment becomes a two-element list of role id and "true" or "false" for the
		// descend flag. Example: role R1 with descend set becomes ["R1", "true"]. The same lists
		// go to notifiers.
		List<List<String>> roleList = new ArrayList<List<String>>();
		for (IRoleForGroup roleForGroup : groupToRoleList) {
			List<String> role = new ArrayList<String>();
			role.add(roleForGroup.getRoleId());
			role.add(roleForGroup.isDescend() ? "true" : "false");
			roleList.add(role);
		}
		
		groupBO.setAssignedRoles(roleList);
		
		if(metadataModule != null) {
			CategoryResource res = new CategoryResource(groupBO.getId(), groupBO.getName(), groupBO.getAlias(), groupBO.getDesc(), "GROUP");
			metadataModule.addCategoryResource(res);
		}
		List<IUserManagerNotifier> notifierList = getNotifierList();
		if (notifierList != null) {
			try {
				for (int i = 0; i < notifierList.size(); i++) {
					notifierList.get(i).assignRolesToGroup(groupBO.getName(), roleList);
				}
			} catch (Exception e) {
				throw new BOFException(UserManagerErrorCode.NOTIFY_USER_UPDATE, e);
			}
		}
		return true;
	}
	
	private boolean assignGroupsToRoleIntern(String roleId, List<String> departmentIdList) {
		return false;
	}

	@SuppressWarnings("unchecked")
	private List<RoleForGroup> getAssignedRolesOfGroupIntern(String groupId){
		GroupBO groupBO = UserManager.getInstance().getGroupById(groupId);
		return groupBO.getDirectRoles();
	}
	
	@SuppressWarnings("unchecked")
	private List<Role> getInheritedRolesOfGroupIntern(String groupId){
		GroupBO groupBO = UserManager.getInstance().getGroupById(groupId);
		return groupBO.getInheritedRoles();
	}
	
	private boolean isExistFunctionName(String funcName) {
		if (funcName != null && !funcName.equals("")) {
			Object func = daoModule.findByNamedQueryUnique("Function.getByName",
					new Object[] { funcName });
			if (func != null) {
				return true;
			}
		}
		return false;
	}

	private boolean isExistFunctionAlias(String funcAlias) {
		Object func = daoModule.findByNamedQueryUnique("Function.getByAlias",
				new Object[] { funcAlias });
		if (func != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Loads by id across all systems, unlike getFunctionById, which also requires the session's
	 * system id; a null or empty id returns false.
	 */
	private boolean isExistFunction(String functionId) {
		if (functionId != null && !functionId.equals("")) {
			Object func = daoModule.load(Function.class.getName(),
					functionId);
			if (func != null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns every descendant, depth first; the group tree must contain no cycles or the
	 * recursion would not end.
	 */
	private List<? extends IGroup> getSubGroupsRecursively(String groupId) {
		List<IGroup> result = new ArrayList<IGroup>();
		List<? extends IGroup> subGroups =this.getSubGroups(groupId);
		result.addAll(subGroups);
		for (IGroup subGroup : subGroups) {
			result.addAll(getSubGroupsRecursively(subGroup.getId()));
		}
		return result;
	}
	
	private List<? extends IDepartment> getSubDepartmentsRecursively(String departmentId) {
		List<IDepartment> result = new ArrayList<IDepartment>();
		List<? extends IDepartment> subDepartments =this.getSubDepartments(departmentId);
		result.addAll(subDepartments);
		for (IDepartment subDepartment : subDepartments) {
			result.addAll(getSubDepartmentsRecursively(subDepartment.getId()));
		}
		return result;
	}

	/**
	 * Removes only the user's "DATALIMIT" entries; a null or empty id does nothing.
	 */
	@Override
	public void deleteGroupExpByUserId(String userid) {
		if(!StringUtil.isNullOrEmpty(userid)){
			daoModule.executeNamedQuery("GroupExp.deleteByUserid", new Object[]{userid,"DATALIMIT"});
		}
	}

	/**
	 * Replaces all of the user's "DATALIMIT" entries. Each inner list holds a group id and then an
	 * operation; lists with fewer than two elements are skipped and extra elements are ignored.
	 * Example: [["G1", "op1"], ["G2"]] stores one entry for G1.
	 */
	@Override
	public boolean addGroupExpByList(String userid,List<List<String>> list) {
		// 先删除该用户的GroupExp
		this.deleteGroupExpByUserId(userid);
		for (List<String> ls : list) {
			// 第一个元素为组id，第二个为操作
			if(ls.size()>1){
				GroupExp groupExp=new GroupExp();
				groupExp.setId(UUIDGenerator.generate());
				groupExp.setGroupid(ls.get(0));
				groupExp.setUserid(userid);
				groupExp.setType("DATALIMIT");
				groupExp.setOperate(ls.get(1));
				daoModule.save(groupExp);
			}
		}
		
		if(metadataModule != null) {
			UserBO userBO = UserManager.getInstance().getUserById(userid);
			if(userBO != null) {
				CategoryResource res = new CategoryResource(userBO.getId(), userBO.getName(), userBO.getAlias(), userBO.getDesc(), "USER");
				metadataModule.addCategoryResource(res);
			}
		}
		
		return true;
	}

	/**
	 * Returns the user's single "DATALIMIT" entry for the group, or whatever the unique query
	 * yields when none is stored.
	 */
	@Override
	public GroupExp getDataLimitGroupExp(String userid,String groupid) {
		return (GroupExp) daoModule.findByNamedQueryUnique("GroupExp.getInfoByUserid", new Object[]{userid,groupid,"DATALIMIT"});
	}
	
	/**
	 * Needs userManagerConfig, which only activate with a framework sets;
	 * getMyPasswordModifyConfig has the same requirement.
	 */
	public boolean getFunctionConfig(){
		return userManagerConfig.getShowFunctionManager();
	}
	
	/**
	 * True when groupId is one of the user's departments, including the "DEPARTMENT" root, or an
	 * ancestor of one. Example: a user in D3 under D2 under D1 matches D1 on the upward walk from
	 * D3.
	 */
	public boolean isUserOfGroupRecursively(String userId, String groupId) {
		List<? extends IDepartment> groups = getAllDepartmentsOfUser(userId);
		if(groups != null) {
			for (IDepartment group : groups) {
				if(group.getId().equals(groupId)) {
					return true;
				}
				IDepartment parentDepartment = this.getParentDepartment(group.getId());
				while(parentDepartment != null) {
					if(parentDepartment.getId().equals(groupId))
						return true;
					parentDepartment = this.getParentDepartment(parentDepartment.getId());
				}
			}
		}
		return false;
	}
	
	/**
	 * Searches all of the user's roles, inherited ones included, for the id.
	 */
	public boolean hasRoleByUserId(String userId, String roleId) {
		List<? extends IRole> roles = getAllRolesOfUser(userId);
		for (IRole role : roles) {
			if(role.getId().equals(roleId)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * These three list methods return UserManager's full lists with no permission filtering.
	 */
	@Override
	public List<? extends IGroup> getAllGroups() {
		return UserManager.getInstance().getAllGroups();
	}
	
	@Override
	public List<? extends IRole> getAllRoles() {
		return UserManager.getInstance().getAllRoles();
	}
	
	@Override
	public List<? extends IUser> getAllUsers() {
		return UserManager.getInstance().getAllUsers();
	}
	
	public boolean getMyPasswordModifyConfig(){
		return userManagerConfig.getShowMypasswordModifyBtn();
	}

	public ISystemConfigService getSystemConfigService() {
		return systemConfigService;
	}

	public void setSystemConfigService(ISystemConfigService systemConfigService) {
		this.systemConfigService = systemConfigService;
	}

}
