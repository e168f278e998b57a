// Stand-in for the host framework's state module: the state of one session, over a mock HTTP
// session and request of the web application.
package bof.state;

import bof.user.IDepartment;
import bof.user.IHierarchy;
import bof.user.IUser;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

public class StateModule implements IStateModule {
	private final ServletContext servletContext;
	private final MockHttpServletRequest request;
	private MockHttpSession session;
	private IUser currentUser;
	private IHierarchy currentHierarchy;
	private IDepartment currentDepartment;
	private String systemId;

	public StateModule(ServletContext servletContext) {
		this.servletContext = servletContext;
		this.request = new MockHttpServletRequest(servletContext);
		this.session = new MockHttpSession(servletContext);
	}

	public IUser getCurrentUser() {
		return currentUser;
	}

	public void setCurrentUser(IUser user) {
		this.currentUser = user;
	}

	public IHierarchy getCurrentHierarchy() {
		return currentHierarchy;
	}

	public void setCurrentHierarchy(IHierarchy hierarchy) {
		this.currentHierarchy = hierarchy;
	}

	public void setCurrentDepartment(IDepartment department) {
		this.currentDepartment = department;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public HttpSession getSession() {
		return session;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	/**
	 * Ends the session: its state is dropped and a new session begins.
	 */
	public void invalidate() {
		currentUser = null;
		currentHierarchy = null;
		currentDepartment = null;
		systemId = null;
		session.invalidate();
		session = new MockHttpSession(servletContext);
	}
}
