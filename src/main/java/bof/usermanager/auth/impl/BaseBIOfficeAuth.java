package bof.usermanager.auth.impl;

import bof.usermanager.User;
import bof.usermanager.UserManagerModule;
import bof.usermanager.auth.GroupInfo;
import bof.usermanager.auth.IAuthentication;
import bof.usermanager.auth.RoleInfo;
import bof.usermanager.auth.UserInfo;
import bof.usermanager.auth.UserNotExistException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.log4j.Logger;

/**
 * Authentication backed entirely by UserManagerModule. config and init read no settings.
 */
public class BaseBIOfficeAuth implements IAuthentication{
	private static final Logger logger = Logger.getLogger(BaseBIOfficeAuth.class);
	private String userName;
	public void config(ServletContext sct) throws IOException {
	}

	private void init( InputStream is ) throws IOException {
	}
	
	/**
	 * Changes the password through the user manager module.
	 * @param userName user's name
	 * @param oldPassword the old password
	 * @param newPassword the new password
	 * @return always true
	 */
	public boolean changePassword(String userName, String oldPassword, String newPassword)
			throws IOException, UnsupportedOperationException {
		// Only the two passwords are forwarded; the userName argument is not passed on. Returns
		// true unless an exception is thrown.
		UserManagerModule.getInstance().changePassword(oldPassword, newPassword);
		return true;
	}

	/**
	 * getRoleList
	 * @param userName String
	 * @return List
	 */
	public List<RoleInfo> getRoleList(String userName) {
		RoleInfo roleInfo = new RoleInfo();
		return roleInfo.getRoleList(userName);
	}

	/**
	 * getGroupList
	 * @param userName String
	 * @return List
	 */
	public List<GroupInfo> getGroupList(String userName) {
		GroupInfo groupInfo = new GroupInfo();
		return groupInfo.getGroupList( userName );
	}
	
	
		
	
	public UserInfo getUser(String userName) throws IOException,
			UserNotExistException {
		return this.getUserInfo(userName);
	}

  	/**
  	 * getUserInfo
  	 * @param userName String
  	 * @return UserInfo
  	 */
	public UserInfo getUserInfo(String userName) {
		try{
			User user = UserManagerModule.getInstance().getUserByName(userName);
			// An unknown user yields null rather than UserNotExistException, and getUser passes
			// that null on.
			if(user == null) return null;
			
			UserInfo info = new UserInfo();
			info.setName(userName);
			info.setAlias(user.getAlias());		
			info.setDesc(user.getDesc());
			// The returned info never carries a password.
			info.setPassword(null);
			List<RoleInfo> roleList = getRoleList(userName);
			List<GroupInfo> groupList = getGroupList(userName);
			info.setRoles(roleList);
			info.setGroups(groupList);
			// Remembers the last name that was looked up successfully.
			this.userName = userName;
			return info;	
		}catch(Exception e){
			logger.error(e.getMessage());
		}
		return null;
	}

	/**
	 * isPasswordValidate
	 * The password is not checked here; always returns false.
	 *
	 * @param userName String
	 * @return boolean
	 */
	public boolean isPasswordValidate(String userName, String password) throws
			IOException {
		return false;
	}
	
	/**
	 * Returns the user's password from the user manager module.
	 */
	public String getBIOfficeDBPassword(String userName){
		return UserManagerModule.getInstance().getPassword(userName) ;
	}

	public boolean shallUserValidateInAuthentication(String userName) throws
			IOException {
		// Always true for every user name.
		return true;
	}
}
