package bof.usermanager.auth;

import java.io.IOException;

import javax.servlet.ServletContext;

/**
 * 身份验证接口
 * 
 */
public interface IAuthentication {
	/**
	 * 配置
	 * 
	 * @param ctx
	 */
	void config(ServletContext ctx) throws IOException;

	/**
	 * 是否由身份验证模块验证该用户
	 * 
	 * @param userName
	 * @return
	 */
	boolean shallUserValidateInAuthentication(String userName) throws IOException;

	/**
	 * 验证用户密码
	 * 
	 * @param userName
	 * @param password
	 * @return
	 */
	boolean isPasswordValidate(String userName, String password) throws IOException;

	/**
	 * 获取用户信息
	 * 
	 * @param userName
	 * @return
	 */
	UserInfo getUser(String userName) throws IOException, UserNotExistException;

	/**
	 * 修改密码，不支持时抛出UnsupportedOperationException
	 * 
	 * @param userName
	 * @param oldPassword
	 * @param newPassword
	 * @return
	 */
	boolean changePassword(String userName, String oldPassword, String newPassword) throws IOException,
			UnsupportedOperationException;
}
