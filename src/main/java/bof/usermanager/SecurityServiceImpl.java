/*
 * Logs users in through one of two paths chosen by configuration: a pluggable IAuthentication
 * class, loaded by name and cached on first use, or the local user store checked through UserBO.
 * Each successful login path ends the same way on the shared UserManagerModule state: hierarchy
 * DEPARTMENT and system DEFAULT_SYS are set, a user without roles is rejected, then the current
 * user and default department are stored. The external path first mirrors the user, its group
 * chain and its roles into the local store, running those writes as ADMIN and restoring the
 * signed-in user afterwards.
 */
package bof.usermanager;

import bof.BOFException;
import bof.connectionpool.IConnectionInfo;
import bof.user.IDepartment;
import bof.user.IGroup;
import bof.user.IUser;
import bof.usermanager.auth.GroupInfo;
import bof.usermanager.auth.IAuthentication;
import bof.usermanager.auth.RoleInfo;
import bof.usermanager.auth.UserInfo;
import bof.usermanager.auth.UserNotExistException;
import bof.util.StringUtil;
import bof.util.ValidationType;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

public class SecurityServiceImpl implements SecurityService {
	private static final Logger log = Logger.getLogger(SecurityServiceImpl.class);
	/**
	 * Authentication plug-in, created by the first getAuth call and reused by later calls on this
	 * instance.
	 */
	private IAuthentication auth;
	private UserManagerModule userManagerModule = UserManagerModule
	.getInstance();

	public List<Function> getAllFunctions() {
		return userManagerModule.daoModule.findAll(Function.class.getName());
	}

	/**
	 * An unknown role id throws NOT_EXIST_ROLE rather than returning an empty list; the result is
	 * the role's own lazy function list.
	 */
	public List<Function> getFunctionsByRoleId(String roleId) {
		Role role = (Role) userManagerModule.daoModule.load(Role.class.getName(), roleId);
		if (role == null)
			throw new BOFException(UserManagerErrorCode.NOT_EXIST_ROLE);
		return role.getAssignedFunctions();
	}

	/**
	 * Admins pass for any type; others pass only when one of their functions has an id equal to
	 * type, e.g. "F01" matches a function with id "F01" but not one with that name or alias.
	 */
	public boolean isFuncTypeAccessible(String type) {
		UserBO userBO = new UserBO((User) userManagerModule.stateModule.getCurrentUser());
		if (userBO.isAdmin()) return true;

		Collection<Function> funcList = userBO.getFuncList();
		if (funcList == null)
			return false;
		for (Function func : funcList) {
			if (func.getId().equals(type)){
				return true;
			}
		}
		return false;
	}

	public boolean login(String username, String password) {
		boolean loginSucceed = false;
		// The CLASS comparison here is case-sensitive, whereas getLocalUserInfo compares ignoring
		// case.
		if (this.userManagerModule.userManagerConfig.getDefaultEncryptType().equals(ValidationType.CLASS.toString()))
			loginSucceed=loginAuth(username, password);
		else
			loginSucceed=loginDB(username,password);
		// The login operation log, with the request's remote address, is written only after
		// success.
		if(loginSucceed){
			String remoteAddr = UserManagerModule.getInstance().stateModule.getRequest().getRemoteAddr();
			OperationLog.getInstance().addOperationLog(OperationType.LOGIN, remoteAddr);
		}
		return loginSucceed;
	}


	/**
	 * Each id must be non-empty and load to a Function, otherwise NOT_EXIST_FUNCTION is thrown
	 * before the role is changed; a null or empty list clears all functions.
	 */
	public void setFunctionsOfRole(String roleId, List<String> functionList) {
		Role role = (Role) userManagerModule.daoModule.load(Role.class.getName(), roleId);
		if (role == null)
			throw new BOFException(UserManagerErrorCode.NOT_EXIST_ROLE);
		List<Function> funcList = new ArrayList<Function>();
		Function func;
		String rightString = "";
		if (functionList != null && functionList.size() > 0) {
			for (String funcId : functionList) {
				if (funcId != null && !funcId.equals("")) {
					func = (Function) userManagerModule.daoModule.load(Function.class
							.getName(), funcId);
					if (func == null)
						throw new BOFException(UserManagerErrorCode.NOT_EXIST_FUNCTION);
					funcList.add(func);
					if (rightString == "")
						rightString = func.getAlias() + "(" + func.getName()
								+ ")";
					else
						rightString += "," + func.getAlias() + "("
								+ func.getName() + ")";
				} else
					throw new BOFException(UserManagerErrorCode.NOT_EXIST_FUNCTION);
			}
		}
		// The list replaces the previous assignment as a whole; the operation log records role id
		// and alias before the update is saved.
		role.setAssignedFunctions(funcList);
		String detail = "角色ID：" + role.getId() + ";角色别名：" + role.getAlias();
		OperationLog.getInstance().addOperationLog(OperationType.SETROLERIGHT, detail);
		userManagerModule.daoModule.update(role);
	}

	/**
	 * 用户登录,验证数据库中的用户名和密码,并设置当前用户和部门
	 * 
	 * @param username
	 *            ：用户登录名
	 * @param password
	 *            : 用户登录密码
	 * @return 登录成功返回true,否则返回false
	 */
	private boolean loginDB(String username, String password) {
		// A disabled user throws USER_IS_NOT_ENABLED instead of returning false; only an unknown
		// name or a wrong password return false.
		UserBO user = UserManager.getInstance().getUserByName(
				username);
		if (user != null) {
			if (!user.isEnabled())
				throw new BOFException(UserManagerErrorCode.USER_IS_NOT_ENABLED);
			if (user.isPasswordValidate(password)) {
				// Hierarchy and system are set before the role check, so they stay changed even
				// when NO_ROLE_GRANT is thrown.
				Hierarchy defaultHierarchy = (Hierarchy) userManagerModule.daoModule
						.load(Hierarchy.class.getName(),
								"DEPARTMENT");
				userManagerModule.stateModule.setCurrentHierarchy(defaultHierarchy);
				userManagerModule.setSystemId("DEFAULT_SYS");
				if (user.getAllRoles().size() == 0)
					throw new BOFException(
							UserManagerErrorCode.NO_ROLE_GRANT);
				// The current user must be set before setCurrentDepartment, which looks up the
				// current user's default department within the hierarchy set above.
				userManagerModule.stateModule.setCurrentUser(user.toUser());
				List<? extends IDepartment> departList = userManagerModule.getDepartmentsOfUserInCurHier(user.getId());
				if(departList != null && departList.size() > 0){
					setCurrentDepartment(departList);
				}
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	/**
	 * Only an admin may switch; the target's enabled flag and password are not checked, and an
	 * unknown name returns false without changing session state.
	 */
	public boolean switchUser(String username){
		UserBO userBO = new UserBO((User) userManagerModule.stateModule.getCurrentUser());
		if(userBO.isAdmin()) {
			UserBO user = UserManager.getInstance().getUserByName(username);
			if(user == null)
				return false;
			
			Hierarchy defaultHierarchy = (Hierarchy) userManagerModule.daoModule
			.load(Hierarchy.class.getName(),
					"DEPARTMENT");
			userManagerModule.stateModule.setCurrentHierarchy(defaultHierarchy);
			userManagerModule.setSystemId("DEFAULT_SYS");
			if (user.getAllRoles().size() == 0)
				throw new BOFException(
						UserManagerErrorCode.NO_ROLE_GRANT);
			userManagerModule.stateModule.setCurrentUser(user.toUser());
			List<? extends IDepartment> departList = userManagerModule.getDepartmentsOfUserInCurHier(user.getId());
			if(departList != null && departList.size() > 0){
				setCurrentDepartment(departList);
			}
			return true;
			
		}
		return false;
		
	}

	/**
	 * Resets the current department, then keeps the listed department whose id equals the current
	 * user's default department under DEPARTMENT; when none matches, the current department stays
	 * null.
	 */
	private void setCurrentDepartment(List<? extends IDepartment> departList){
		if(departList!= null && departList.size()>0){
			userManagerModule.stateModule.setCurrentDepartment(null);
			for(int i=0;i< departList.size();i++){
				Group depart = (Group)departList.get(i);
				if(userManagerModule.getDefaultDepartment(userManagerModule.getCurrentUser().getId(),"DEPARTMENT")!=null && 
						depart.getId().equals(userManagerModule.getDefaultDepartment(userManagerModule.getCurrentUser().getId(),"DEPARTMENT").getId())){
					 userManagerModule.stateModule.setCurrentDepartment(depart);
				}
			}
		}else {
			userManagerModule.stateModule.setCurrentDepartment(null);
		}
	}

	/**
	 * 通过配置的认证类验证用户,并同步用户、组和角色信息
	 * 
	 * @param username
	 * @param password
	 * @return 登录成功时返回true,否则返回false
	 */
	 private boolean loginAuth(final String username, final String password) {
		// System and hierarchy are set first, even for a null username, which then returns false.
		userManagerModule.setSystemId("DEFAULT_SYS");
		Hierarchy defaultHierarchy = (Hierarchy) userManagerModule.daoModule
				.load(Hierarchy.class.getName(),
						"DEPARTMENT");
		userManagerModule.stateModule.setCurrentHierarchy(defaultHierarchy);
		final String DEFAULT_GROUP_ID = "DEPARTMENT";
		UserManager userMgr = UserManager.getInstance();
		IAuthentication auth = getAuth();
		if (username == null)
			return false;
		try {
			// Syncing the user runs as ADMIN; the session's user is set back afterwards.
			IUser signedIn = userManagerModule.stateModule.getCurrentUser();
			// Users the plug-in does not handle fall back to the local password check in loginDB.
			if(!auth.shallUserValidateInAuthentication(username)){
				return loginDB(username,password);
			}
				
			UserInfo userInfo = null;
			try {
				userInfo = auth.getUser(username);
			} catch (UserNotExistException e) {
				// When the plug-in reports the user missing, a local copy that is not built-in is
				// deleted as ADMIN and login fails; the finally block restores the signed-in user
				// even if the delete throws.
				UserBO user = userMgr.getUserByName(username);
				if (user != null
						&& !userMgr
								.isBuiltIn(user.getId())) {
					log.info("Auth throw UserNotExistException, try to delete user:" + username);
					userManagerModule.stateModule.setCurrentUser(userManagerModule.getUserById("ADMIN"));
					try {
						userMgr.deleteUser(user.getId());
					} finally {
						userManagerModule.stateModule.setCurrentUser(signedIn);
					}
					
				}
				return false;
			}
			if (!auth.isPasswordValidate(username, password))
				return false;
			// The plug-in's spelling of the name wins, e.g. input "Bob" returned as "bob" looks up
			// and syncs "bob".
			UserBO user = userMgr.getUserByName(userInfo != null ? userInfo.getName() : username);
			if (userInfo != null) {
				if (user != null) { // 存在该用户，同步Alias，Desc
					// Null values from the plug-in keep the local alias and description; the
					// plug-in's password is passed on too.
					String alias = userInfo.getAlias();
					if (alias == null)
						alias = user.getAlias();
					String desc = userInfo.getDesc();
					if (desc == null)
						desc = user.getDesc();
					user.update(alias, desc,userInfo.getPassword(),true);
				} else {
					user = userMgr.doCreateUser(userInfo.getName(), userInfo
							.getAlias(), userInfo.getDesc(), userInfo
							.getPassword(), DEFAULT_GROUP_ID,true);
				}
				userManagerModule.stateModule.setCurrentUser(userManagerModule.getUserById("ADMIN"));
				try {
					updateUserGroupRole(user, userInfo);
				} finally {
					userManagerModule.stateModule.setCurrentUser(signedIn);
				}
			} else {
				// Without plug-in details, login goes on only if the user already exists locally,
				// and its groups and roles are left as they are.
				if (user == null) {
					log.info("Auth getUserByName(" + username + ") return null.");
					return false;
				} else {
					log.warn("Auth getUserByName(" + username + ") return null and user exist in FreeQuery.");
				}
			}
			// Commits the sync before the role check, so synced data persists even when
			// NO_ROLE_GRANT is thrown.
			userManagerModule.daoModule.doCommit();
			
			if (user.getAllRoles().size() == 0)
				throw new BOFException(
						UserManagerErrorCode.NO_ROLE_GRANT);
			userManagerModule.stateModule.setCurrentUser(user.toUser());
			List<? extends IDepartment> departList = userManagerModule.getDepartmentsOfUserInCurHier(user.getId());
			if(departList != null && departList.size() > 0){
				setCurrentDepartment(departList);
			}
			return true;
		} catch (IOException e) {
			// Plug-in I/O failures surface as AUTH_FAIL with the cause attached.
			throw new BOFException(UserManagerErrorCode.AUTH_FAIL, e);
		}
	}

	 

	/**
	 * Instantiates the configured class through its no-argument constructor and passes it the
	 * servlet context; any failure is rethrown as AUTH_INIT_FAIL with the class name as detail.
	 */
	private IAuthentication getAuth() {
		if (auth == null) {
			try {
				auth = (IAuthentication) Class.forName(userManagerModule.userManagerConfig.getValidationClass()).newInstance();
				auth.config((ServletContext) this.userManagerModule.userManagerConfig.getServletContext());
			} catch (Exception e) {
				throw new BOFException(UserManagerErrorCode.AUTH_INIT_FAIL, e)
						.setDetail(userManagerModule.userManagerConfig
								.getValidationClass());
			}
		}
		return auth;
	}

	private void updateUserGroupRole(UserBO user, UserInfo userInfo) {
		if (userInfo.getGroups() != null) {
			List<String> groupIDList = new ArrayList<String>();
			for (GroupInfo group : userInfo.getGroups()) {
				// Each entry becomes the id of its leaf group, after mkGroups has created or
				// updated the whole parent chain.
				groupIDList.add(mkGroups(group));
			}
			user.doSetAssignedGroups(groupIDList);
			
			String defaultGroupName = userInfo.getDefaultGroupName();
			if (defaultGroupName != null) {
				IGroup group = userManagerModule.getGroupByName(defaultGroupName);
				// A default group name that resolves to no group throws NOT_GROUP_GRANT.
				if (group == null)
					throw new BOFException(
							UserManagerErrorCode.NOT_GROUP_GRANT);
				
				// The default is set only if it is among the synced groups, e.g. default G2 with
				// groups [G1,G2] gives defaults [G2]; otherwise existing defaults stay.
				if (groupIDList.contains(group.getId())){
					List<String> defaultGroupsId = new ArrayList<String>();
					defaultGroupsId.add(group.getId());
					user.setDefaultGroups(defaultGroupsId);
				}
			}
		}
		if (userInfo.getRoles() != null) {
			List<String> roleIDList = new ArrayList<String>();
			UserManager userMgr = UserManager.getInstance();
			RoleBO roleBO;
			for (RoleInfo role : userInfo.getRoles()) {
				roleBO=userMgr.getRoleByName(role.getName());
				// Existing roles take the plug-in's alias and description where given; missing
				// roles are created under their named group, or under DEPARTMENT when that name is
				// empty or unknown.
				if(roleBO!=null){
					String alias = role.getAlias();
		    		if (alias==null)
		    			alias = roleBO.getAlias();
		    		String desc = role.getDesc();
		    		if (desc==null)
		    			desc = roleBO.getDesc();
		    		roleBO.update(alias, desc);
		    		roleIDList.add(roleBO.getId());
				}else{
					String name = role.getName();
					String alias = role.getAlias();
					String desc = role.getDesc();
					String groupName = role.getGroupName();
					String groupId = "DEPARTMENT";
					if (!StringUtil.isNullOrEmpty(groupName)) {
						GroupBO groupBO = userMgr.getGroupByName(groupName);
						if (groupBO != null)
							groupId = groupBO.getId();
						else
							log.warn("Auth return a group " + groupName + " not exist in BIOffice. "
									+ "Create the Role " + name + " in 根组");
					}
					RoleBO newRole = userMgr.createRole(name,
							alias, desc, groupId);
					// A role that createRole returns as null is left out of the assignment.
					if (newRole != null)
						roleIDList.add(newRole.getId());
				}
				
			}
			user.setAssignedRoles(roleIDList);
		}
	}

	/**
	 * Walks up the parent chain adding each group at the front, so the list runs root first; each
	 * level is then matched by name, created under the previous level's id or updated in place,
	 * and the leaf's id is returned. E.g. for root A with child B, A is found or created under
	 * DEPARTMENT, B under A's id, and B's id comes back; a null group returns DEPARTMENT. A group
	 * found by name keeps its parent, since update changes only alias, description and org id.
	 */
	private String mkGroups(GroupInfo group) {
		LinkedList<GroupInfo> groupList = new LinkedList<GroupInfo>();
		while(group!=null){
			groupList.addFirst(group);
			group=group.getParentGroup();
		}

		UserManager userMgr = UserManager.getInstance();
		String parentGroupID = "DEPARTMENT";
		GroupBO groupBO;
		for (GroupInfo newGroup : groupList) {
			groupBO = userMgr.getGroupByName(newGroup.getName());
			if (groupBO == null) {
				parentGroupID = userMgr.doCreateGroup(newGroup.getName(), newGroup.getAlias(),
						newGroup.getDesc(), parentGroupID,newGroup.getOrgId()).getId();
			} else {
				parentGroupID = groupBO.getId();
				String alias = newGroup.getAlias();
				if (alias == null)
					alias = groupBO.getAlias();
				String desc = newGroup.getDesc();
				if (desc == null)
					desc = groupBO.getDesc();
				String orgId = newGroup.getOrgId();
				if (orgId == null)
					orgId=groupBO.getOrgId();
				groupBO.update(alias, desc, orgId);
			}
		}
		return parentGroupID;
	}

	@Override
	public UserInfo getLocalUserInfo(String user, String password) {
		// Starts from the given name and password and replaces them with the plug-in's UserInfo,
		// as returned, when CLASS is configured in any case and the plug-in handles this user;
		// lookup errors are printed and the local info kept.
		UserInfo localInfo = new UserInfo();
		localInfo.setName(user);
		localInfo.setPassword(password);
		if (userManagerModule.userManagerConfig.getDefaultEncryptType().equalsIgnoreCase(ValidationType.CLASS.toString())){
			IAuthentication auth = getAuth();
			try{
				if (auth.shallUserValidateInAuthentication(user)){
					localInfo = auth.getUser(user);
				}	
			} catch (IOException e) {
				e.printStackTrace();
			} catch (UserNotExistException e) {
				e.printStackTrace();
			}

		}
		
		return localInfo;
	}

	@Override
	public boolean loginFromDB(String username, String password) {
		boolean loginSucceed=false;
		// Opens its own JDBC connection with the repository's URL and credentials instead of using
		// the DAO; try-with-resources closes the statement and connection.
		IConnectionInfo info = userManagerModule.daoModule.getRepository().getConnectionInfo();
		
		try (Connection conn = DriverManager.getConnection(info.getUrl(), info.getUser(), info.getPassword());
            PreparedStatement stat = conn.prepareStatement("select c_userpwd from t_user where c_username = ?")) {
            stat.setString(1, username);
            ResultSet resultset = stat.executeQuery();
            if(resultset.next()){
            	// Only the first matching row is used, and the stored value must equal the
            	// supplied password exactly; an SQL error is logged and leaves the result false.
            	loginSucceed=resultset.getString("c_userpwd").equals(password);
            }
            resultset.close();
		} catch (SQLException e) {
			log.error("无法访问数据 "+e.getMessage());
		}
		if(loginSucceed){
			UserBO user = UserManager.getInstance().getUserByName(
					username);
			// A matching row is not enough: the user must also be found through UserManager, and a
			// disabled user throws.
			if (user == null)
				return false;
			if (!user.isEnabled())
				throw new BOFException(UserManagerErrorCode.USER_IS_NOT_ENABLED);
			Hierarchy defaultHierarchy = (Hierarchy) userManagerModule.daoModule
					.load(Hierarchy.class.getName(),
							"DEPARTMENT");
			userManagerModule.stateModule.setCurrentHierarchy(defaultHierarchy);
			userManagerModule.setSystemId("DEFAULT_SYS");
			if (user.getAllRoles().size() == 0)
				throw new BOFException(
						UserManagerErrorCode.NO_ROLE_GRANT);
			userManagerModule.stateModule.setCurrentUser(user.toUser());
			List<? extends IDepartment> departList = userManagerModule.getDepartmentsOfUserInCurHier(user.getId());
			if(departList != null && departList.size() > 0){
				setCurrentDepartment(departList);
			}
			
		}
		return loginSucceed;
}

}
