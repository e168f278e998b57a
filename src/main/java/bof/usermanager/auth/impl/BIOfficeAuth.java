/*
 * Authenticates users and reads their roles and groups through a remote user-management SOAP
 * service. config parses connection settings from an XML resource, opens the SOAP client and logs
 * a service account in through the shared manager field. changePassword, roleList, groupList and
 * getUser all use that shared manager. isPasswordValidate instead logs the given user in on a new
 * UserManager over the same client. Most failures are logged and become false, a partial list or
 * null; IOException is passed on.
 */
package bof.usermanager.auth.impl;

import bof.usermanager.auth.GroupInfo;
import bof.usermanager.auth.IAuthentication;
import bof.usermanager.auth.RoleInfo;
import bof.usermanager.auth.UserInfo;
import bof.usermanager.auth.UserNotExistException;

import com.fenet.serverapi.manager.UserManager;
import com.fenet.serverapi.soapclient.SoapClientManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class BIOfficeAuth implements IAuthentication {

	private SoapClientManager sc = null;
	private UserManager manager = null;
	private static final Logger logger = Logger.getLogger(BIOfficeAuth.class);

	public void config(ServletContext sct) throws IOException {
		// try-with-resources closes the stream even when parsing or login fails.
		try (InputStream is = sct.getResourceAsStream("/WEB-INF/BIOffice.xml")) {
			init(is);
		}
	}

	private void init(InputStream is) throws IOException {
		String server = "";
		int port = 0;
		String name = "";
		String password = "";
		String serviceName = "";
		String encoding = "";
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// 禁止解析外部实体
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(is);
			NodeList nl = doc.getElementsByTagName("server");
			Node node0 = nl.item(0);
			// Each setting is the text of the first element with that tag; a missing or empty
			// element other than encoding ends config with an unchecked exception.
			server = node0.getFirstChild().getNodeValue();

			nl = doc.getElementsByTagName("port");
			Node node1 = nl.item(0);
			port = Integer.parseInt(node1.getFirstChild().getNodeValue());
			nl = doc.getElementsByTagName("name");
			Node node2 = nl.item(0);
			name = node2.getFirstChild().getNodeValue();
			nl = doc.getElementsByTagName("password");
			Node node3 = nl.item(0);
			password = node3.getFirstChild().getNodeValue();
			nl = doc.getElementsByTagName("serviceName");
			Node node4 = nl.item(0);
			serviceName = node4.getFirstChild().getNodeValue();
			nl = doc.getElementsByTagName("encoding");
			Node node5 = nl.item(0);
			if (node5 != null && node5.getFirstChild() != null)
				encoding = node5.getFirstChild().getNodeValue();
		} catch (ParserConfigurationException e) {
			logger.error("Error", e);
		} catch (SAXException e) {
			logger.error("Error", e);
		}

		// An IOException from connecting or logging in reaches the caller. Any other exception is
		// logged and may leave manager null.
		try {
			sc = new SoapClientManager();
			sc.webServiceConInit(server, port, serviceName, encoding);
			manager = new UserManager(sc);
			manager.login(name, password);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

	public boolean changePassword(String userName, String oldPassword,
			String newPassword) throws IOException,
			UnsupportedOperationException {
		try {
			// The old password is checked first by a fresh login, so a wrong old password returns
			// false without a change request.
			if (!isPasswordValidate(userName, oldPassword)) {
				return false;
			}
			if (!manager.changePassword(userName, newPassword)) {
				// This exception is caught by the generic handler below, so a refused change
				// reaches the caller as false.
				throw new UnsupportedOperationException();
			}
			return true;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage());
		}

		return false;
	}

	private List<RoleInfo> roleList(String userName) {
		List<RoleInfo> l = new ArrayList<RoleInfo>();
		try {
			// In each row, index 1 is read as the role name and index 2 as its description. The
			// hashtable gives no fixed order.
			Hashtable<String, String[]> h = manager.getAllRolesByUser(userName);
			Enumeration<String> keys = h.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				String[] obj = h.get(key);
				String name = obj[1];
				String desc = obj[2];

				// This service role name is reported as Admins.
				if (name.equals("FBISysAdmin"))
					name = "Admins";
				RoleInfo roleInfo = new RoleInfo(name, name, desc);

				l.add(roleInfo);
			}
			boolean hasUsers = false;
			for (RoleInfo info : l) {
				if (info.getName().equals("Users")) {
					hasUsers = true;
					break;
				}
			}
			// Users is appended when absent. If an exception stops the loop earlier, the list is
			// returned as far as it got, possibly without Users.
			if (!hasUsers) {
				RoleInfo roleInfo = new RoleInfo("Users", "Users", "Users");

				l.add(roleInfo);
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return l;
	}

	private List<GroupInfo> groupList(String userName) {
		List<GroupInfo> l = new ArrayList<GroupInfo>();
		try {
			Hashtable<String, String[]> allGroups = manager.getAllGroups();
			// Groups are indexed by id (index 0) so buildGroupInfo can follow parent ids (index
			// 2). Example: rows A (id 1, parent 0) and B (id 2, parent 1), with the user only in
			// B, give one entry B. B's parent is A, and A's parent is null because no group has id
			// 0.
			HashMap<String, String[]> groupIdToGroup = new HashMap<String, String[]>();
			for (String[] value : allGroups.values()) {
				groupIdToGroup.put(value[0], value);
			}
			Enumeration<String> keys = allGroups.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				String[] obj = allGroups.get(key);
				String name = obj[1];
				// Membership is checked by group name, with one service call per group.
				if (manager.isUserInGroup(userName, name)) {
					GroupInfo info = buildGroupInfo(obj[0], groupIdToGroup);
					l.add(info);
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		return l;
	}

	/**
	 * Returns null when the id is not a known group, which ends the parent chain. Name, alias and
	 * description are all set to the group name.
	 */
	private GroupInfo buildGroupInfo(String groupId,
			HashMap<String, String[]> groupIdToGroup) {
		String[] info = groupIdToGroup.get(groupId);
		if (info == null)
			return null;
		GroupInfo group = new GroupInfo();
		group.setName(info[1]);
		group.setAlias(info[1]);
		group.setDesc(info[1]);
		group.setParentGroup(buildGroupInfo(info[2], groupIdToGroup));
		return group;
	}

	public UserInfo getUser(String userName) throws IOException,
			UserNotExistException {
		String[] userInfo;
		// Roles and groups are fetched before the existence check, so those service calls happen
		// even for an unknown user.
		List<RoleInfo> roleList = roleList(userName);
		List<GroupInfo> groupList = groupList(userName);
		try {
			if (manager.isUserExist(userName) == false) {
				throw new UserNotExistException();
			}

			userInfo = manager.getUserInfo(userName);
			// Index 2 of the user row becomes the description; the user name is used for both name
			// and alias.
			String desc = userInfo[2];

			UserInfo info = new UserInfo();
			info.setAlias(userName);
			info.setName(userName);
			info.setDesc(desc);
			info.setGroups(groupList);
			info.setRoles(roleList);

			return info;
		} catch (IOException e) {
			throw e;
		} catch (UserNotExistException e) {
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage());
		}

		return null;
	}

	public boolean isPasswordValidate(String userName, String password)
			throws IOException {
		try {
			UserManager manager = new UserManager(sc);
			return manager.login(userName, password);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			logger.error(e.getMessage());
		}

		return false;
	}

	public boolean shallUserValidateInAuthentication(String userName)
			throws IOException {
		if ("admin".equals(userName))
			return false;
		return true;
	}

	/**
	 * Runs init with no input stream; only an IOException from it is caught and logged.
	 */
	public static void main(String[] args) {
		BIOfficeAuth b = new BIOfficeAuth();
		try {
			b.init(null);
		} catch (IOException e) {
			logger.error("Error", e);
		}
	}

}
