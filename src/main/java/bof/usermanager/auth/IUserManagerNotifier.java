package bof.usermanager.auth;

import bof.user.IRole;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletContext;

/**
 * 通知接口
 * 
 */
public interface IUserManagerNotifier {
	/**
	 * 配置
	 * 
	 * @param ctx
	 */
	void config(ServletContext ctx) throws IOException;

	/**
	 * 创建用户后调用,UnsupportedOperationException表示不支持
	 * 
	 * @param userName
	 * @param password
	 * @param alias
	 * @param desc
	 * @param orgId
	 * @throws IOException
	 * @throws UnsupportedOperationException
	 */
	void createUser(String userName, String password, String alias, String desc, String orgId) throws IOException,
			UnsupportedOperationException;

	/**
	 * 删除用户后调用
	 * 
	 * @param userName
	 * @throws IOException
	 * @throws UnsupportedOperationException
	 */
	void deleteUser(String userName) throws IOException, UnsupportedOperationException;

	/**
	 * 修改用户后调用
	 * 
	 * @param userName
	 * @param alias
	 * @param desc
	 * @param orgId
	 * @throws IOException
	 * @throws UnsupportedOperationException
	 */
	void updateUser(String userName, String alias, String desc, String orgId) throws IOException,
			UnsupportedOperationException;

	/**
	 * 修改密码后调用
	 * 
	 * @param userName
	 * @param password
	 * @throws IOException
	 * @throws UnsupportedOperationException
	 */
	void passwordChanged(String userName, String password) throws IOException, UnsupportedOperationException;

	/**
	 * 给用户分配角色
	 * 
	 * @param userName
	 * @param addRoles
	 * @param deleteRoles
	 * @throws Exception
	 */
	void assignRolesToUser(String userName, List<IRole> addRoles, List<IRole> deleteRoles) throws Exception;

	/**
	 * 给用户分配组
	 * 
	 * @param userName
	 * @param groups
	 * @throws Exception
	 */
	void assignGroupsToUser(String userName, List<String> groups) throws Exception;

	/**
	 * 创建组后调用
	 * 
	 * @param name
	 * @param alias
	 * @param desc
	 * @param orgId
	 * @throws IOException
	 * @throws UnsupportedOperationException
	 */
	void createGroup(String name, String alias, String desc, String orgId) throws IOException,
			UnsupportedOperationException;

	/**
	 * 删除组后调用
	 * 
	 * @param name
	 * @throws IOException
	 * @throws UnsupportedOperationException
	 */
	void deleteGroup(String name) throws IOException, UnsupportedOperationException;

	/**
	 * 修改组后调用
	 * 
	 * @param name
	 * @param alias
	 * @param desc
	 * @param orgId
	 * @param parentName
	 * @throws IOException
	 * @throws UnsupportedOperationException
	 * @throws Exception
	 */
	void updateGroup(String name, String alias, String desc, String orgId, String parentName) throws IOException,
			UnsupportedOperationException, Exception;

	/**
	 * 给组分配角色
	 * 
	 * @param groupName
	 * @param roleNames
	 * @throws Exception
	 */
	void assignRolesToGroup(String groupName, List<List<String>> roleNames) throws Exception;

	/**
	 * 创建角色后调用
	 * 
	 * @param name
	 * @param alias
	 * @param desc
	 * @throws IOException
	 * @throws UnsupportedOperationException
	 */
	void createRole(String name, String alias, String desc) throws IOException, UnsupportedOperationException;

	/**
	 * 删除角色后调用
	 * 
	 * @param name
	 * @throws IOException
	 * @throws UnsupportedOperationException
	 */
	void deleteRole(String name) throws IOException, UnsupportedOperationException;

	/**
	 * 修改角色后调用
	 * 
	 * @param name
	 * @param alias
	 * @param desc
	 * @throws IOException
	 * @throws UnsupportedOperationException
	 */
	void updateRole(String name, String alias, String desc) throws IOException, UnsupportedOperationException;

	/**
	 * 给角色分配用户
	 * 
	 * @param roleName
	 * @param userNames
	 * @throws Exception
	 */
	void assignUsersToRole(String roleName, List<String> userNames) throws Exception;
}
