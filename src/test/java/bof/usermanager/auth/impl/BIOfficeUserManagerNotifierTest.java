/*
 * Checks that each change made through the module is copied to a remote UserManager reached
 * through BIOfficeAuthTest.remote(), covering users, departments, groups, roles and their
 * assignments. The module is started once with framework-notifier.xml, and every test runs logged
 * in as admin. Each test then reads the remote side back through its row tables, where row[0] is
 * an id, row[1] a name and row[2] a parent id or alias. rowNames and parentName turn those rows
 * into names so that the assertions compare plain strings.
 */
package bof.usermanager.auth.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bof.usermanager.HostedTest;
import bof.usermanager.IRoleForGroup;
import bof.usermanager.RoleForGroup;
import bof.usermanager.UserBO;

import com.fenet.serverapi.manager.UserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BIOfficeUserManagerNotifierTest extends HostedTest {
	private static UserManager remote;

	@BeforeClass
	public static void setUp() throws Exception {
		remote = BIOfficeAuthTest.remote();
		start("framework-notifier.xml");
	}

	@Before
	public void asAdmin() {
		loginAdmin();
	}

	/**
	 * Names come from Hashtable values, whose order is unspecified, so a list of more than one
	 * name is compared only after sorted.
	 */
	private static List<String> rowNames(Hashtable<String, String[]> rows) {
		List<String> names = new ArrayList<String>();
		for (String[] row : rows.values())
			names.add(row[1]);
		return names;
	}

	/**
	 * Makes two passes over the remote groups. The first keeps the parent id (row[2]) of the row
	 * named group, the last such row winning, and the second returns the name of the row with that
	 * id. For 研发中心 under 技术部, the first pass yields 技术部's id and the second its name. An unknown
	 * group, or one whose parent id matches no row, gives null.
	 */
	private static String parentName(String group) throws Exception {
		String parentId = null;
		for (String[] row : remote.getAllGroups().values())
			parentId = row[1].equals(group) ? row[2] : parentId;
		for (String[] row : remote.getAllGroups().values())
			if (row[0].equals(parentId))
				return row[1];
		return null;
	}

	@Test
	public void usersAreMirrored() throws Exception {
		String top = module.createDepartment("DEPARTMENT", "技术部", null, null, "TECH");
		String sub = module.createDepartment(top, "研发中心", null, null, "RD");
		assertEquals("技术部", parentName("研发中心"));
		// Both groups are removed on the remote side only, so the user creation that follows must
		// rebuild the whole chain up to DEPARTMENT for the next asserts to hold.
		remote.delUserGroup("研发中心");
		remote.delUserGroup("技术部");
		String id = module.createUser(sub, "chen", "陈十", "desc", "chen-pw", true);
		assertTrue(remote.login("chen", "chen-pw"));
		assertTrue(remote.isUserInGroup("chen", "研发中心"));
		assertEquals("技术部", parentName("研发中心"));
		assertEquals("DEPARTMENT", parentName("技术部"));

		// The password argument is null here and the login below still takes chen-pw, so a null
		// password leaves the password as it was.
		module.updateUser(id, "陈", "new desc", null, true);
		assertEquals("new desc", remote.getUserInfo("chen")[2]);
		assertTrue(remote.login("chen", "chen-pw"));
		module.deleteUser(id);
		assertFalse(remote.isUserExist("chen"));
	}

	@Test
	public void anUpdateLeavesBothSidesAlike() throws Exception {
		String id = module.createUser("DEPARTMENT", "zhou", "周", "desc", "zhou-pw", true);
		// An empty password goes with a null description, and afterwards both sides must hold no
		// description and accept the empty password.
		module.updateUser(id, "周一", null, "", true);
		assertNull(module.getUserById(id).getDesc());
		assertNull(remote.getUserInfo("zhou")[2]);
		assertTrue(new UserBO(module.getUserById(id)).isPasswordValidate(""));
		assertTrue(remote.login("zhou", ""));
	}

	@Test
	public void aChangedPasswordIsMirrored() throws Exception {
		String id = module.createUser("DEPARTMENT", "he", null, null, "he-pw", true);
		module.assignRolesToUser(id, Arrays.asList("GROUPADMINS"));
		// changePassword takes only the old and new passwords, so it acts on whoever is logged in:
		// admin is logged out and he logs in first.
		module.logout();
		assertTrue(module.login("he", "he-pw"));
		module.changePassword("he-pw", "he-new");
		assertTrue(remote.login("he", "he-new"));
		assertFalse(remote.login("he", "he-pw"));
	}

	@Test
	public void groupsAndRolesAreMirrored() throws Exception {
		String group = module.createGroup("DEPARTMENT", "兴趣组", null, null);
		assertTrue(remote.isUserGroupExist("兴趣组"));
		String role = module.createRole("Readers", "读者", "reads", "DEPARTMENT");
		assertTrue(remote.isRoleExist("Readers"));
		// The alias changes before the assignment, so the remote row must carry the new alias 阅读者
		// in row[2].
		module.updateRole(role, "阅读者", null);
		module.assignRolesToGroup(group, Collections.<IRoleForGroup> singletonList(
				new RoleForGroup(module.getRoleById(role), true)));
		assertEquals(Arrays.asList("Readers"), rowNames(remote.getAllRolesByGroup("兴趣组")));
		assertEquals("阅读者", remote.getAllRolesByGroup("兴趣组").values().iterator().next()[2]);
		// An empty list removes every role of the group on both sides.
		module.assignRolesToGroup(group, Collections.<IRoleForGroup> emptyList());
		assertTrue(remote.getAllRolesByGroup("兴趣组").isEmpty());
		module.deleteRole(role);
		assertFalse(remote.isRoleExist("Readers"));
		module.deleteGroup(group);
		assertFalse(remote.isUserGroupExist("兴趣组"));
	}

	@Test
	public void roleAssignmentsAndDefaultDepartmentsAreMirrored() throws Exception {
		String dep = module.createDepartment("DEPARTMENT", "运营部", null, null, "OPS");
		String a = module.createUser(dep, "ops-a", null, null, "pw", true);
		String b = module.createUser(dep, "ops-b", null, null, "pw", true);
		String role = module.createRole("Operators", "运营", null, "DEPARTMENT");
		// ADMINS shows up remotely as FBISysAdmin, and no Admins role is created there. The two
		// names are sorted because rowNames gives no order.
		module.assignRolesToUser(a, Arrays.asList(role, "ADMINS"));
		assertEquals(Arrays.asList("FBISysAdmin", "Operators"), sorted(rowNames(remote.getRolesByUser("ops-a"))));
		assertFalse(remote.isRoleExist("Admins"));
		// Emptying the user list of ADMINS takes that role from ops-a and leaves Operators.
		module.assignUsersToRole("ADMINS", Collections.<String> emptyList());
		assertEquals(Arrays.asList("Operators"), rowNames(remote.getRolesByUser("ops-a")));
		module.assignRolesToUser(a, Arrays.asList(role));
		assertEquals(Arrays.asList("Operators"), rowNames(remote.getRolesByUser("ops-a")));
		// assignUsersToRole sets the role's whole user list, so ops-a loses Operators when only
		// ops-b is given.
		module.assignUsersToRole(role, Arrays.asList(b));
		assertEquals(Arrays.asList("Operators"), rowNames(remote.getRolesByUser("ops-b")));
		assertTrue(remote.getRolesByUser("ops-a").isEmpty());

		String other = module.createDepartment("DEPARTMENT", "客服中心", null, null, "CS");
		module.assignDepartmentsToUser(b, Arrays.asList(dep, other));
		// ops-b is in both departments, and the remote side must list it in the default one, 客服中心.
		module.setDefaultDepartments(b, Arrays.asList(other));
		assertTrue(remote.isUserInGroup("ops-b", "客服中心"));
		// An unknown user name gives null rather than an empty row.
		assertNull(remote.getUserInfo("nobody"));
	}

	/**
	 * Sorts in place and returns the same list.
	 */
	private static List<String> sorted(List<String> names) {
		Collections.sort(names);
		return names;
	}
}
