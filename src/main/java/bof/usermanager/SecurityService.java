package bof.usermanager;

import bof.usermanager.auth.UserInfo;

import java.util.List;

/**
 * 用户安全验证服务接口
 * 
 */
public interface SecurityService {
	/**
	 * 用户登录.获取用户登录的用户名和密码进行验证
	 * 
	 * @param username
	 *            用户输入的登录的用户名
	 * @param password
	 *            用户输入的登录的密码
	 * @return 登录成功则返回true，否则返回false
	 */
	public boolean login(String username, String password);
	
	/**
	 * 直接从数据库中获取用户名密码登录
	 * 直接读数据库
	 * @param username
	 * @param password
	 * @return
	 */
	public boolean loginFromDB(String username, String password);
	
	/**
	 * 获取所有的功能集合
	 * 
	 * @return 功能列表
	 */
	public List<Function> getAllFunctions();

	/**
	 * 在指定角色权限用户取得自己的权限集合
	 * 
	 * @param roleId
	 *            获取权限的角色
	 * @return Function的List
	 */
	public List<Function> getFunctionsByRoleId(String roleId);

	/**
	 * 为指定角色指定权限集合
	 * 
	 * @param roleId
	 *            设置权限的角色
	 * @param functionList
	 *            功能列表名
	 */
	public void setFunctionsOfRole(String roleId, List<String> functionList);

	/**
	 * 根据资源类型查看相应的权限
	 * 
	 * @param type
	 *            资源类型
	 * @return true or false
	 */
	public boolean isFuncTypeAccessible(String type);
	
	public boolean switchUser(String username);
	
	public UserInfo getLocalUserInfo(String name, String password);
}
