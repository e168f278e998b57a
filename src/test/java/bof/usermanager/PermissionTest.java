/*
 * Checks which user-management actions each level of user may take, using two sibling departments
 * under the root, a group administrator inside one of them, another at the root and a clerk in
 * each. The setup keeps the created ids in static fields shared by all tests, and each test signs
 * in as the user it examines before asserting.
 */
package bof.usermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import bof.util.CommonErrorCode;
import bof.util.UserLevel;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

public class PermissionTest extends HostedTest {
	private static String east;
	private static String west;
	private static String eastBoss;
	private static String eastClerk;
	private static String westClerk;
	private static String rootBoss;

	@BeforeClass
	public static void setUp() throws Exception {
		start("framework.xml");
		loginAdmin();
		east = module.createDepartment("DEPARTMENT", "东部", null, null, "EAST");
		west = module.createDepartment("DEPARTMENT", "西部", null, null, "WEST");
		eastBoss = module.createUser(east, "east-boss", null, null, "pw", true);
		eastClerk = module.createUser(east, "east-clerk", null, null, "pw", true);
		westClerk = module.createUser(west, "west-clerk", null, null, "pw", true);
		rootBoss = module.createUser("DEPARTMENT", "root-boss", null, null, "pw", true);
		// Every account gets a role because login refuses users without one; GROUPADMINS makes
		// both bosses group administrators that differ only in the department they sit in.
		module.assignRolesToUser(eastBoss, Arrays.asList("GROUPADMINS"));
		module.assignRolesToUser(rootBoss, Arrays.asList("GROUPADMINS"));
		// Default departments are set before the east boss later calls isDefaultGroupAdminOfUser,
		// which is expected to pass for the east clerk and fail for the west clerk.
		module.setDefaultDepartments(eastBoss, Arrays.asList(east));
		module.setDefaultDepartments(eastClerk, Arrays.asList(east));
		module.setDefaultDepartments(westClerk, Arrays.asList(west));
		// Both clerks receive the Clerks role created in east, which gives each a role for login
		// while neither becomes a group administrator.
		String clerks = module.createRole("Clerks", "职员", null, east);
		module.assignRolesToUser(eastClerk, Arrays.asList(clerks));
		module.assignRolesToUser(westClerk, Arrays.asList(clerks));
	}

	@Test
	public void levelsComeFromTheRoles() throws Exception {
		loginAdmin();
		assertTrue(module.isCurrentUserAdmin());
		assertEquals(UserLevel.ADMINS, module.getCurUserLevel());
		assertTrue(module.isAdmin("ADMIN"));
		assertFalse(module.isAdmin(eastBoss));
		assertTrue(module.isGroupAdmin(eastBoss));
		assertFalse(module.isGroupAdmin(eastClerk));
		// Group administration in a child department does not count for the root; only the boss
		// placed in DEPARTMENT passes.
		assertFalse(module.isGroupAdminOfRootGroup(eastBoss));
		assertTrue(module.isGroupAdminOfRootGroup(rootBoss));
		module.logout();
		// Without a session these checks throw SESSION_INVALID instead of answering false.
		assertRefused(CommonErrorCode.SESSION_INVALID, () -> module.isCurrentUserAdmin());
		assertRefused(CommonErrorCode.SESSION_INVALID, () -> module.canCurrentUserOperateUserManager());
	}

	@Test
	public void aGroupAdministratorOperatesItsDepartmentOnly() throws Exception {
		module.logout();
		assertTrue(module.login("east-boss", "pw"));
		assertEquals(UserLevel.GROUPADMINS, module.getCurUserLevel());
		assertTrue(module.canCurrentUserOperateUserManager());
		assertFalse(module.isCurrentUserAdmin());
		assertTrue(module.isGroupAccessibleOfCurUser(east));
		assertFalse(module.isGroupAccessibleOfCurUser(west));
		assertTrue(module.isDefaultGroupAdminOfUser(eastClerk));
		assertFalse(module.isDefaultGroupAdminOfUser(westClerk));
		// assertCurrentUserCanOperateUser answers true or false here rather than throwing.
		assertTrue(module.assertCurrentUserCanOperateUser(eastClerk));
		assertFalse(module.assertCurrentUserCanOperateUser(westClerk));
		// Every action aimed at the other department, and the change to the built-in GROUPADMINS
		// role, is refused with NO_PERMISSION.
		assertRefused(UserManagerErrorCode.NO_PERMISSION, () -> module.deleteUser(westClerk));
		assertRefused(UserManagerErrorCode.NO_PERMISSION, () -> module.createUser(west, "intruder", null, null, "pw", true));
		assertRefused(UserManagerErrorCode.NO_PERMISSION, () -> module.createDepartment(west, "西分部", null, null, "WEST2"));
		assertRefused(UserManagerErrorCode.NO_PERMISSION, () -> module.updateRole("GROUPADMINS", "组长", null));
		assertRefused(UserManagerErrorCode.NO_PERMISSION, () -> module.moveUserFromGroup(westClerk, west));
		// Inside its own department the boss may add a subdepartment and create and delete a user.
		String sub = module.createDepartment(east, "东分部", null, null, "EAST2");
		assertEquals(east, module.getParentDepartment(sub).getId());
		module.deleteUser(module.createUser(east, "temp", null, null, "pw", true));
	}

	@Test
	public void aPlainUserOperatesNothing() throws Exception {
		module.logout();
		assertTrue(module.login("east-clerk", "pw"));
		// A role without administration leaves the clerk at USERS level, so even creating a user
		// in the clerk's own department is refused.
		assertEquals(UserLevel.USERS, module.getCurUserLevel());
		assertFalse(module.canCurrentUserOperateUserManager());
		assertRefused(UserManagerErrorCode.NO_PERMISSION, () -> module.createUser(east, "intruder", null, null, "pw", true));
	}

	@Test
	public void theAdministratorOfTheRootDepartmentOperatesEverywhere() {
		module.logout();
		assertTrue(module.login("root-boss", "pw"));
		// Group administration at the root department reaches users of the departments below it,
		// here the west clerk.
		assertTrue(module.assertCurrentUserCanOperateUser(westClerk));
		String id = module.createUser(west, "west-new", null, null, "pw", true);
		module.deleteUser(id);
	}
}
