/*
 * Exercises users through the user module: the create, update and delete cycle with its log
 * entries and refusals, paged search that leaves out service accounts, the search reach of a group
 * administrator, and leaving or moving between groups. Every test starts signed in as admin
 * through the @Before hook, because some tests end signed in as another user.
 */
package bof.usermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class UserTest extends HostedTest {

	@BeforeClass
	public static void setUp() throws Exception {
		start("framework.xml");
	}

	@Before
	public void asAdmin() {
		loginAdmin();
	}

	@Test
	public void createFindUpdateAndDeleteAUser() {
		String id = module.createUser("DEPARTMENT", "sun", "孙八", "desc", "sun-pw", true);
		assertEquals("添加用户", lastLog()[2]);
		// The log detail joins the new id, name and alias behind fixed labels, so any change to
		// that text breaks this check.
		assertEquals("用户ID:" + id + ";用户名称:sun;用户别名:孙八", lastLog()[3]);
		assertEquals("USER", document(id).getType());
		assertEquals("sun", module.getUserById(id).getName());
		assertEquals(id, module.getUserByName("sun").getId());
		assertEquals("DEPARTMENT", module.getAllDepartmentsOfUser(id).get(0).getId());

		// The new alias is copied to the user's document entry too, and false disables the
		// account.
		module.updateUser(id, "孙老八", "new desc", null, false);
		assertEquals("孙老八", module.getUserById(id).getAlias());
		assertEquals("孙老八", document(id).getAlias());
		assertEquals("更新用户", lastLog()[2]);
		assertFalse(module.isEnabledUser(id));
		// Null alias and description with a new password and true enable the user again; the
		// description then reads back as null rather than keeping its old value.
		module.updateUser(id, null, null, "other-pw", true);
		assertTrue(module.isEnabledUser(id));
		assertNull(module.getUserById(id).getDesc());
		module.logout();
		assertTrue(module.login("admin", "admin"));

		module.deleteUser(id);
		assertNull(module.getUserById(id));
		// Deleting the user also removes its document entry.
		assertNull(document(id));
		assertEquals("删除用户", lastLog()[2]);
	}

	@Test
	public void createAndDeleteAreChecked() throws Exception {
		assertRefused(UserManagerErrorCode.USERNAME_IS_NULL, () -> module.createUser("DEPARTMENT", "", null, null, "pw", true));
		assertRefused(UserManagerErrorCode.USER_NAME_EXIST, () -> module.createUser("DEPARTMENT", "admin", null, null, "pw", true));
		assertRefused(UserManagerErrorCode.NOT_EXIST_GROUP, () -> module.createUser("nowhere", "zhou", null, null, "pw", true));
		assertRefused(UserManagerErrorCode.NOT_EXIST_USER, () -> module.deleteUser("nobody"));
		// ADMIN is the user the @Before hook signed in, so deleting it counts as deleting oneself.
		assertRefused(UserManagerErrorCode.CANNOT_DELETE_SELF, () -> module.deleteUser("ADMIN"));
		assertRefused(UserManagerErrorCode.CANNOT_DELETE_BUILTIN_USER, () -> module.deleteUser("SERVICE"));
		assertRefused(UserManagerErrorCode.NOT_EXIST_USER, () -> module.updateUser("nobody", null, null, null, true));
	}

	@Test
	public void searchLeavesOutServiceAccountsAndPages() {
		module.createUser("DEPARTMENT", "search-a", null, null, "pw", true);
		module.createUser("DEPARTMENT", "search-b", null, null, "pw", true);
		module.createUser("DEPARTMENT", "search-c", null, null, "pw", true);
		// Three users share the prefix, so the windows page over three matches: 0 to 2 gives two,
		// 0 to 5 all three, 2 to 4 the last one and 4 to 6 none.
		assertEquals(3, module.searchAllUsers("search-").size());
		assertEquals(3, module.getMatchUsersNumber("search-"));
		assertEquals(2, module.searchUsers("search-", 0, 2).size());
		assertEquals(3, module.searchUsers("search-", 0, 5).size());
		assertEquals(1, module.searchUsers("search-", 2, 4).size());
		assertTrue(module.searchUsers("search-", 4, 6).isEmpty());
		assertEquals(Arrays.asList("admin"), names(module.searchAllUsers("admin")));
		// The built-in service account is not found by search even under its own name.
		assertTrue(module.searchAllUsers("service").isEmpty());
		// Only a lower bound, since other tests in the class add users too.
		assertTrue(module.getAllUsers().size() >= 6);
	}

	@Test
	public void aGroupAdministratorSearchesItsDepartmentsOnly() {
		String mine = module.createDepartment("DEPARTMENT", "近部门", null, null, "NEAR");
		String other = module.createDepartment("DEPARTMENT", "远部门", null, null, "FAR");
		String boss = module.createUser(mine, "reach-boss", null, null, "pw", true);
		module.createUser(mine, "reach-near", null, null, "pw", true);
		module.createUser(other, "reach-far", null, null, "pw", true);
		module.assignRolesToUser(boss, Arrays.asList("GROUPADMINS"));
		// Admin reaches all three users, while the group administrator below reaches only those in
		// its own department.
		assertEquals(3, module.searchUsersInCurUser("reach-", 0, 10).size());
		module.logout();
		assertTrue(module.login("reach-boss", "pw"));
		// The far department's user is missing: the boss finds itself and the near user.
		assertEquals(Arrays.asList("reach-boss", "reach-near"), names(module.searchUsersInCurUser("reach-", 0, 10)));
		assertEquals(2, module.getMatchUsersNumberInCurUser("reach-"));
	}

	@Test
	public void movingOutOfAGroup() throws Exception {
		String second = module.createGroup("DEPARTMENT", "第二组", null, null);
		String id = module.createUser("DEPARTMENT", "mover", null, null, "pw", true);
		// DEPARTMENT is made the user's default department before the second group is added, and
		// that is what blocks leaving it below.
		module.setDefaultDepartments(id, Arrays.asList("DEPARTMENT"));
		module.assignGroupsToUser(id, new ArrayList<String>(Arrays.asList("DEPARTMENT", second)));
		assertEquals(2, module.getGroupsOfUser(id).size());
		assertRefused(UserManagerErrorCode.CANNOT_MOVE_FROM_DEFAULTGROUP, () -> module.moveUserFromGroup(id, "DEPARTMENT"));
		// Leaving a group that is not the default one works and empties that group.
		assertTrue(module.moveUserFromGroup(id, second));
		assertEquals(1, module.getGroupsOfUser(id).size());
		assertTrue(module.getUsersOfGroup(second).isEmpty());
	}

	@Test
	public void movingAUserTakesItOutOfEverySubgroupOfTheSource() {
		String from = module.createGroup("DEPARTMENT", "源组", null, null);
		String first = module.createGroup(from, "源子组一", null, null);
		String second = module.createGroup(from, "源子组二", null, null);
		String to = module.createGroup("DEPARTMENT", "目标组", null, null);
		String id = module.createUser("DEPARTMENT", "traveller", null, null, "pw", true);
		module.assignGroupsToUser(id, new ArrayList<String>(Arrays.asList("DEPARTMENT", first, second)));
		// The user is not in the source group itself but in two of its subgroups; moveUser drops
		// both memberships, adds the target and keeps DEPARTMENT.
		UserManager.getInstance().moveUser(id, from, to);
		// Compared as sets, so the order of the returned groups plays no part in the check.
		assertEquals(new HashSet<String>(Arrays.asList("DEPARTMENT", to)), new HashSet<String>(ids(module.getGroupsOfUser(id))));
	}

	@Test
	public void aUserWithNoDefaultDepartmentLeavesAGroupThenIsDeleted() {
		String second = module.createGroup("DEPARTMENT", "第三组", null, null);
		String id = module.createUser("DEPARTMENT", "drifter", null, null, "pw", true);
		module.assignGroupsToUser(id, new ArrayList<String>(Arrays.asList("DEPARTMENT", second)));
		// Without a default department any group may be left.
		assertTrue(module.moveUserFromGroup(id, second));
		assertEquals(Arrays.asList("DEPARTMENT"), ids(module.getGroupsOfUser(id)));
		// Leaving the last group deletes the user instead of keeping it with no group.
		assertTrue(module.moveUserFromGroup(id, "DEPARTMENT"));
		assertNull(module.getUserById(id));
	}
}
