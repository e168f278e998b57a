package bof.usermanager.auth;

/**
 * 用户不存在: the authentication source does not know the user.
 */
public class UserNotExistException extends Exception {
	private static final long serialVersionUID = -2917745380402811203L;

	public UserNotExistException() {
	}

	public UserNotExistException(String userName) {
		super(userName);
	}
}
