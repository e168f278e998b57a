// Stand-in for the client of the remote user-manager server, with the server behind it: one
// directory per server:port/serviceName, kept in this JVM and shared by every client connected there.
// A new directory holds only the server's own account "system" in role FBISysAdmin; its password is
// the setting serverapi.systemPassword (default "fbi-system").
// Rows: user [name, password, desc], group [id, name, parent id or "0"], role [id, name, desc], and
// a role's user [id].
package com.fenet.serverapi.manager;

import com.fenet.serverapi.soapclient.SoapClientManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class UserManager {
	private static final Map<String, Directory> directories = new HashMap<String, Directory>();

	private static class Directory {
		int nextId = 1;
		final Map<String, Entry> users = new LinkedHashMap<String, Entry>();
		final Map<String, Entry> groups = new LinkedHashMap<String, Entry>();
		final Map<String, Entry> roles = new LinkedHashMap<String, Entry>();
	}

	/**
	 * A user, group or role. For a user, text is the password; for a role, the description.
	 */
	private static class Entry {
		final int id;
		String name;
		String text;
		String desc;
		String parent = "";
		final Set<String> roles = new HashSet<String>();
		final Map<String, Boolean> groups = new HashMap<String, Boolean>();

		Entry(Directory dir, String name, String text, String desc) {
			this.id = dir.nextId++;
			this.name = name;
			this.text = text;
			this.desc = desc;
		}
	}

	private final Directory dir;

	public UserManager(SoapClientManager client) throws IOException {
		if (client.getAddress() == null)
			throw new IOException("Not connected");
		synchronized (directories) {
			Directory d = directories.get(client.getAddress());
			if (d == null) {
				d = new Directory();
				d.roles.put("FBISysAdmin", new Entry(d, "FBISysAdmin", "系统管理员", null));
				Entry system = new Entry(d, "system", System.getProperty("serverapi.systemPassword", "fbi-system"), "系统用户");
				system.roles.add("FBISysAdmin");
				d.users.put("system", system);
				directories.put(client.getAddress(), d);
			}
			this.dir = d;
		}
	}

	public boolean login(String name, String password) throws IOException {
		Entry user = dir.users.get(name);
		return user != null && user.text.equals(password);
	}

	public boolean isUserExist(String name) throws IOException {
		return dir.users.containsKey(name);
	}

	public boolean isUserGroupExist(String name) throws IOException {
		return dir.groups.containsKey(name);
	}

	public boolean isRoleExist(String name) throws IOException {
		return dir.roles.containsKey(name);
	}

	public String[] getUserInfo(String name) throws IOException {
		return userRow(dir.users.get(name));
	}

	public String[] getUserInfo(int id) throws IOException {
		for (Entry user : dir.users.values()) {
			if (user.id == id)
				return userRow(user);
		}
		return null;
	}

	private static String[] userRow(Entry user) {
		return user == null ? null : new String[] { user.name, user.text, user.desc };
	}

	public boolean newUser(String name, String password, String desc) throws IOException {
		if (dir.users.containsKey(name))
			return false;
		dir.users.put(name, new Entry(dir, name, password, desc));
		return true;
	}

	public boolean updateUserInfo(String oldName, String newName, String password, String desc) throws IOException {
		Entry user = dir.users.remove(oldName);
		if (user == null)
			return false;
		user.name = newName;
		user.text = password;
		user.desc = desc;
		dir.users.put(newName, user);
		return true;
	}

	public boolean changePassword(String name, String password) throws IOException {
		Entry user = dir.users.get(name);
		if (user == null)
			return false;
		user.text = password;
		return true;
	}

	public boolean delUser(String name) throws IOException {
		return dir.users.remove(name) != null;
	}

	/**
	 * An empty parent name makes a top group; an unknown parent is refused.
	 */
	public boolean addUserGroup(String name, String parentName) throws IOException {
		if (dir.groups.containsKey(name) || (!parentName.isEmpty() && !dir.groups.containsKey(parentName)))
			return false;
		Entry group = new Entry(dir, name, null, null);
		group.parent = parentName;
		dir.groups.put(name, group);
		return true;
	}

	public boolean delUserGroup(String name) throws IOException {
		for (Entry user : dir.users.values())
			user.groups.remove(name);
		return dir.groups.remove(name) != null;
	}

	public Hashtable<String, String[]> getAllGroups() throws IOException {
		Hashtable<String, String[]> result = new Hashtable<String, String[]>();
		for (Entry group : dir.groups.values()) {
			Entry parent = dir.groups.get(group.parent);
			String id = String.valueOf(group.id);
			result.put(id, new String[] { id, group.name, parent == null ? "0" : String.valueOf(parent.id) });
		}
		return result;
	}

	public boolean isUserInGroup(String userName, String groupName) throws IOException {
		Entry user = dir.users.get(userName);
		return user != null && user.groups.containsKey(groupName);
	}

	/**
	 * Puts the user in the group, as the group's administrator or not.
	 */
	public boolean setUserInGroup(String userName, String groupName, boolean isAdmin) throws IOException {
		Entry user = dir.users.get(userName);
		if (user == null || !dir.groups.containsKey(groupName))
			return false;
		user.groups.put(groupName, isAdmin);
		return true;
	}

	public boolean addRole(String name, String desc) throws IOException {
		if (dir.roles.containsKey(name))
			return false;
		dir.roles.put(name, new Entry(dir, name, desc, null));
		return true;
	}

	public boolean updateRoleInfo(String oldName, String newName, String desc) throws IOException {
		Entry role = dir.roles.remove(oldName);
		if (role == null)
			return false;
		role.name = newName;
		role.text = desc;
		dir.roles.put(newName, role);
		for (Entry holder : holders()) {
			if (holder.roles.remove(oldName))
				holder.roles.add(newName);
		}
		return true;
	}

	public boolean delRole(String name) throws IOException {
		for (Entry holder : holders())
			holder.roles.remove(name);
		return dir.roles.remove(name) != null;
	}

	private Set<Entry> holders() {
		Set<Entry> holders = new HashSet<Entry>(dir.users.values());
		holders.addAll(dir.groups.values());
		return holders;
	}

	public boolean addUserToRole(String userName, String roleName) throws IOException {
		return grant(dir.users.get(userName), roleName);
	}

	public boolean delUserFromRole(String userName, String roleName) throws IOException {
		Entry user = dir.users.get(userName);
		return user != null && user.roles.remove(roleName);
	}

	public boolean addUserGroupToRole(String groupName, String roleName) throws IOException {
		return grant(dir.groups.get(groupName), roleName);
	}

	public boolean delUserGroupFromRole(String groupName, String roleName) throws IOException {
		Entry group = dir.groups.get(groupName);
		return group != null && group.roles.remove(roleName);
	}

	private boolean grant(Entry holder, String roleName) {
		if (holder == null || !dir.roles.containsKey(roleName))
			return false;
		return holder.roles.add(roleName);
	}

	/**
	 * The roles given to the user itself.
	 */
	public Hashtable<String, String[]> getRolesByUser(String userName) throws IOException {
		Entry user = dir.users.get(userName);
		return roleRows(user == null ? new HashSet<String>() : user.roles);
	}

	/**
	 * The roles given to the user itself and to the groups it is in.
	 */
	public Hashtable<String, String[]> getAllRolesByUser(String userName) throws IOException {
		Set<String> names = new HashSet<String>();
		Entry user = dir.users.get(userName);
		if (user != null) {
			names.addAll(user.roles);
			for (String groupName : user.groups.keySet())
				names.addAll(dir.groups.get(groupName).roles);
		}
		return roleRows(names);
	}

	public Hashtable<String, String[]> getAllRolesByGroup(String groupName) throws IOException {
		Entry group = dir.groups.get(groupName);
		return roleRows(group == null ? new HashSet<String>() : group.roles);
	}

	private Hashtable<String, String[]> roleRows(Set<String> names) {
		Hashtable<String, String[]> result = new Hashtable<String, String[]>();
		for (String name : names) {
			Entry role = dir.roles.get(name);
			String id = String.valueOf(role.id);
			result.put(id, new String[] { id, role.name, role.text });
		}
		return result;
	}

	public Hashtable<String, String[]> getUsersByRole(String roleName) throws IOException {
		Hashtable<String, String[]> result = new Hashtable<String, String[]>();
		for (Entry user : dir.users.values()) {
			if (user.roles.contains(roleName))
				result.put(String.valueOf(user.id), new String[] { String.valueOf(user.id) });
		}
		return result;
	}
}
