// Stand-in for the host framework's state module: what one session holds.
package bof.state;

import bof.user.IDepartment;
import bof.user.IHierarchy;
import bof.user.IUser;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public interface IStateModule {
	IUser getCurrentUser();

	void setCurrentUser(IUser user);

	IHierarchy getCurrentHierarchy();

	void setCurrentHierarchy(IHierarchy hierarchy);

	void setCurrentDepartment(IDepartment department);

	String getSystemId();

	void setSystemId(String systemId);

	HttpSession getSession();

	HttpServletRequest getRequest();

	void invalidate();
}
