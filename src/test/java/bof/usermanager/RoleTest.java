/*
 * Exercises roles through the user module: creating, finding, updating and deleting them, granting
 * them to users and to groups, passing group roles down the department tree and limiting what a
 * group administrator sees. The database is built once per class, while the @Before hook signs in
 * as admin before every test, since some tests end signed in as another user. Later calls use the
 * role ids that createRole returns.
 */
package bof.usermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class RoleTest extends HostedTest {

	@BeforeClass
	public static void setUp() throws Exception {
		start("framework.xml");
	}

	@Before
	public void asAdmin() {
		loginAdmin();
	}

	/**
	 * Looks up one role by id and wraps it with its descend flag in a single-element list for
	 * assignRolesToGroup; that list is immutable, so a caller must copy it before adding more.
	 */
	private static List<IRoleForGroup> given(String roleId, boolean descend) {
		return Collections.<IRoleForGroup> singletonList(new RoleForGroup(module.getRoleById(roleId), descend));
	}

	@Test
	public void createFindUpdateAndDeleteARole() throws Exception {
		String id = module.createRole("Auditors", "审计员", "desc", "DEPARTMENT");
		assertEquals("添加角色", lastLog()[2]);
		// Creating a role also adds a document entry of type ROLE, which the deletion below must
		// remove as well.
		assertEquals("ROLE", document(id).getType());
		assertEquals("Auditors", module.getRoleById(id).getName());
		assertEquals(id, module.getRoleByName("Auditors").getId());
		assertTrue(names(module.getCreatedRolesOfGroup("DEPARTMENT")).contains("Auditors"));

		module.updateRole(id, "审计", "new desc");
		assertEquals("审计", module.getRoleById(id).getAlias());
		assertEquals("更新角色", lastLog()[2]);
		// An alias already held by another role is refused on update, just as on create.
		assertRefused(UserManagerErrorCode.ROLE_ALIAS_EXIST, () -> module.updateRole(id, "系统管理员", null));

		String user = module.createUser("DEPARTMENT", "auditor", null, null, "pw", true);
		// The role is granted to a user and to the department before deletion, so the checks below
		// show that deleting it clears both kinds of assignment.
		module.assignRolesToUser(user, Arrays.asList(id));
		module.assignRolesToGroup("DEPARTMENT", given(id, true));
		module.deleteRole(id);
		// getRoleById answers null for a missing id, while getRoleByName throws NOT_EXIST_ROLE, as
		// the next test shows.
		assertNull(module.getRoleById(id));
		assertNull(document(id));
		assertEquals("删除角色", lastLog()[2]);
		assertTrue(module.getAssignedRolesOfUser(user).isEmpty());
		assertTrue(module.getAssignedRolesOfGroup("DEPARTMENT").isEmpty());
	}

	@Test
	public void roleChangesAreChecked() throws Exception {
		module.createRole("Checkers", "检查员", null, "DEPARTMENT");
		assertRefused(UserManagerErrorCode.ROLE_NAME_EXIST, () -> module.createRole("Checkers", "其他", null, "DEPARTMENT"));
		assertRefused(UserManagerErrorCode.ROLE_ALIAS_EXIST, () -> module.createRole("Others", "检查员", null, "DEPARTMENT"));
		// An empty string counts as a missing role name.
		assertRefused(UserManagerErrorCode.ROLENAME_IS_NULL, () -> module.createRole("", null, null, "DEPARTMENT"));
		// Built-in roles cannot be deleted, and the roles of the built-in SERVICE user cannot be
		// changed from either side, by user or by role.
		assertRefused(UserManagerErrorCode.CANNOT_DELETE_BUILTIN_ROLE, () -> module.deleteRole("GROUPADMINS"));
		assertRefused(UserManagerErrorCode.NOT_EXIST_ROLE, () -> module.deleteRole("nothing"));
		assertRefused(UserManagerErrorCode.NOT_EXIST_ROLE, () -> module.getRoleByName("Nothing"));
		assertRefused(UserManagerErrorCode.CANNOT_CHANGED_BUILTIN_USER_ROLE, () -> module.assignRolesToUser("SERVICE", Arrays.asList("ADMINS")));
		assertRefused(UserManagerErrorCode.CANNOT_CHANGED_BUILTIN_USER_ROLE, () -> module.assignUsersToRole("GROUPADMINS", Arrays.asList("SERVICE")));
	}

	@Test
	public void searchRoles() {
		module.createRole("Finder1", "查找一", null, "DEPARTMENT");
		module.createRole("Finder2", "查找二", null, "DEPARTMENT");
		// Search matches names as well as aliases: the name prefix finds both roles and the alias
		// prefix finds the same two.
		assertEquals(Arrays.asList("Finder1", "Finder2"), names(module.searchAllRoles("Finder")));
		assertEquals(2, module.searchAllRoles("查找").size());
		// With two matches, the window from 0 to 1 returns one role while the match count still
		// reports two.
		assertEquals(1, module.searchRoles("Finder", 0, 1).size());
		assertEquals(2, module.getMatchRolesNumber("Finder"));
		assertEquals(2, module.searchRolesInCurUser("Finder", 0, 5).size());
		// Only a lower bound is possible, since other tests in the class add roles; the two
		// built-in roles plus the two created here give four.
		assertTrue(module.getAllRoles().size() >= 4);
	}

	@Test
	public void rolesOfUsers() {
		String role = module.createRole("Clerks", "职员", null, "DEPARTMENT");
		String a = module.createUser("DEPARTMENT", "clerk-a", null, null, "pw", true);
		String b = module.createUser("DEPARTMENT", "clerk-b", null, null, "pw", true);
		module.assignRolesToUser(a, Arrays.asList(role));
		assertEquals(Arrays.asList("Clerks"), names(module.getAssignedRolesOfUser(a)));
		assertTrue(module.hasRoleByUserId(a, role));
		// Both assignment calls replace the whole list on their side, so giving the role to b
		// alone takes it away from a.
		module.assignUsersToRole(role, Arrays.asList(b));
		assertEquals(Arrays.asList("clerk-b"), names(module.getUsersOfRole(role)));
		assertFalse(module.hasRoleByUserId(a, role));
		assertEquals(1, module.getCurUsersOfRole(role).size());
		assertEquals("ROLE", document(role).getType());
	}

	@Test
	public void bothSidesOfARoleOfAUserStayInStep() throws Exception {
		String a = module.createRole("StepA", "步一", null, "DEPARTMENT");
		String b = module.createRole("StepB", "步二", null, "DEPARTMENT");
		String nina = module.createUser("DEPARTMENT", "nina", null, null, "pw", true);
		String carl = module.createUser("DEPARTMENT", "carl", null, null, "pw", true);
		module.assignRolesToUser(nina, Arrays.asList(a));
		assertEquals(Arrays.asList("nina"), names(module.getUsersOfRole(a)));
		// A list containing an unknown role is refused as a whole and leaves the earlier grant
		// untouched.
		assertRefused(UserManagerErrorCode.NOT_EXIST_ROLE, () -> module.assignRolesToUser(nina, Arrays.asList("no-such-role")));
		assertEquals(Arrays.asList("StepA"), names(module.getAssignedRolesOfUser(nina)));
		// Assigning StepB replaces StepA, so StepA loses its only user.
		module.assignRolesToUser(nina, Arrays.asList(b));
		assertTrue(module.getUsersOfRole(a).isEmpty());
		module.assignUsersToRole(b, Arrays.asList(carl));
		assertFalse(module.hasRoleByUserId(nina, b));

		// Replacing the ADMINS user list with carl alone is still expected to leave the built-in
		// ADMIN an administrator, and the test ends signed in as admin again.
		module.assignUsersToRole("ADMINS", Arrays.asList(carl));
		assertTrue(module.isAdmin("ADMIN"));
		loginAdmin();
	}

	@Test
	public void aGroupKeepsTheRolesOfOtherSystemsWhenFlushed() throws Exception {
		String dep = module.createDepartment("DEPARTMENT", "多系统部", null, null, "MULTI");
		String mine = module.createRole("Local", "本系统", null, dep);
		String other = module.createRole("Remote", "他系统", null, dep);
		module.assignRolesToGroup(dep, Arrays.<IRoleForGroup> asList(
				new RoleForGroup(module.getRoleById(mine), false), new RoleForGroup(module.getRoleById(other), false)));
		((Role) module.getRoleById(other)).setSystemId("OTHER_SYS");
		// The commit flushes the group while a role of a foreign system is attached to it, which
		// is the case under test.
		module.getDaoModule().doCommit();
		Group group = module.getGroupById(dep);
		// The public getter shows only the role of the current system.
		assertEquals(Arrays.asList("Local"), names(group.getCreatedRoles()));
		// The private mapped lists are read by reflection and must still hold both roles, so the
		// flush kept the foreign role that the getter filters out.
		for (String field : Arrays.asList("createdRoles", "groupToRole")) {
			Field mapped = Group.class.getDeclaredField(field);
			mapped.setAccessible(true);
			assertEquals(2, ((List<?>) mapped.get(group)).size());
		}
	}

	@Test
	public void rolesOfGroupsPassDownOnlyWithTheDescendFlag() {
		String down = module.createRole("Passed", "下传", null, "DEPARTMENT");
		String kept = module.createRole("Kept", "不下传", null, "DEPARTMENT");
		String parent = module.createDepartment("DEPARTMENT", "父部门", null, null, "PARENT");
		String child = module.createDepartment(parent, "子部门", null, null, "CHILD");
		// Copied into an ArrayList because given returns an immutable single-element list.
		List<IRoleForGroup> roles = new ArrayList<IRoleForGroup>(given(down, true));
		roles.addAll(given(kept, false));
		// Passed carries the descend flag and Kept does not, so only Passed should reach the child
		// department.
		module.assignRolesToDepartment(parent, roles);
		assertEquals(2, module.getAssignedRolesOfDepartment(parent).size());
		assertEquals(Arrays.asList("Passed"), names(module.getInheritedRolesOfGroup(child)));
		// The child has no roles of its own, so all its roles equal the one it inherits; the union
		// is checked only from below.
		assertEquals(Arrays.asList("Passed"), names(module.getAllRolesOfGroup(child)));
		assertTrue(module.getUnionRolesOfGroup(child).size() >= 2);
		// Kept stays attached to the parent, which is the first group listed for it.
		assertEquals("父部门", module.getGroupsOfRole(kept).get(0).getName());

		String user = module.createUser(child, "child-user", null, null, "pw", true);
		assertEquals(Arrays.asList("Passed"), names(module.getInheritedRolesOfUser(user)));
		assertEquals(Arrays.asList("Passed"), names(module.getAllRolesOfUser(user)));
		assertTrue(module.hasRoleByUserId(user, down));
		List<? extends IRolesOfGroup> sources = module.getAllRolesOfUserForClient(user);
		// Role sources come nearest first: the entry with no group, then the child department the
		// user sits in, then the parent it inherits from.
		assertEquals(Arrays.asList(null, "子部门", "父部门"), Arrays.asList(sources.get(0).getGroup(),
				sources.get(1).getGroup().getName(), sources.get(2).getGroup().getName()));
		assertTrue(module.getUnionRolesOfUser(user).size() >= 2);
		module.logout();
		// The inherited role alone is enough for login, which refuses a user with no roles.
		assertTrue(module.login("child-user", "pw"));
	}

	@Test
	public void aGroupAdministratorSeesTheRolesOfItsDepartments() throws Exception {
		String dep = module.createDepartment("DEPARTMENT", "客服部", null, null, "SERVICE_DEP");
		module.createRole("Agents", "客服", null, dep);
		String boss = module.createUser(dep, "agent-boss", null, null, "pw", true);
		module.assignRolesToUser(boss, Arrays.asList("GROUPADMINS"));
		module.logout();
		// The boss now sits in the new department as its group administrator and signs in, so the
		// current-user variants below apply to it.
		assertTrue(module.login("agent-boss", "pw"));
		assertEquals(Arrays.asList("Agents"), names(module.getCreatedRolesOfCurrentUser()));
		// An empty search text matches every role in reach, which is only the one role created in
		// the boss's department.
		assertEquals(Arrays.asList("Agents"), names(module.searchRolesInCurUser("", 0, 10)));
		assertEquals(1, module.getMatchRolesNumberInCurUser(""));
		// Changing a built-in role stays refused for a group administrator.
		assertRefused(UserManagerErrorCode.NO_PERMISSION, () -> module.updateRole("GROUPADMINS", "组管理", null));
	}
}
