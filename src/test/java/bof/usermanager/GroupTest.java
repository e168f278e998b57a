/*
 * Tests departments and plain groups. It covers creation, lookup by id, name and code, updates,
 * deletion and the checks that block them, moves within the tree, and membership and default
 * departments. It also covers what a group administrator may see and grant, and searching. Admin
 * logs in before every test because one test ends logged in as another user. The last test adds a
 * group row over plain JDBC to see how the module treats a group without a hierarchy node.
 */
package bof.usermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class GroupTest extends HostedTest {

	@BeforeClass
	public static void setUp() throws Exception {
		start("framework.xml");
	}

	@Before
	public void asAdmin() {
		loginAdmin();
	}

	@Test
	public void createFindUpdateAndDeleteADepartment() {
		// The arguments are parent, name, alias, description and department code.
		String id = module.createDepartment("DEPARTMENT", "财务部", "财务", "desc", "FIN");
		assertEquals("添加用户组", lastLog()[2]);
		// A department is stored as a group and also gets a metadata document of type GROUP.
		assertEquals("GROUP", document(id).getType());
		assertTrue(module.getDepartmentById(id).isDepartment());
		assertEquals(id, module.getDepartmentByName("财务部").getId());
		assertEquals(id, module.getDepartmentByCode("FIN").getId());
		assertEquals("DEPARTMENT", module.getParentDepartment(id).getId());
		assertTrue(ids(module.getSubDepartments("DEPARTMENT")).contains(id));

		// An empty code is passed; afterwards getDepartmentCode returns the name 财务部, so an empty
		// code falls back to the department's name.
		module.updateDepartment(id, "财务处", "new desc", "");
		assertEquals("财务处", module.getGroupById(id).getAlias());
		assertEquals("财务部", module.getGroupById(id).getDepartmentCode());
		assertEquals("更新用户组", lastLog()[2]);
		assertEquals("财务处", document(id).getAlias());

		// Deleting removes the group, its metadata document and its place under DEPARTMENT, and
		// logs the deletion.
		module.deleteDepartment(id);
		assertNull(module.getGroupById(id));
		assertNull(document(id));
		assertEquals("删除用户组", lastLog()[2]);
		assertFalse(ids(module.getSubDepartments("DEPARTMENT")).contains(id));
	}

	@Test
	public void createAndDeleteAreChecked() throws Exception {
		String id = module.createGroup("DEPARTMENT", "项目组", null, null);
		// createGroup makes a plain group, not a department, yet its name still blocks a
		// department with the same name.
		assertFalse(module.getGroupById(id).isDepartment());
		assertRefused(UserManagerErrorCode.GROUP_NAME_EXIST, () -> module.createGroup("DEPARTMENT", "项目组", null, null));
		assertRefused(UserManagerErrorCode.DEPARTMENT_NAME_EXIST, () -> module.createDepartment("DEPARTMENT", "项目组", null, null, "X"));
		assertRefused(UserManagerErrorCode.GROUP_NAME_IS_NULL, () -> module.createGroup("DEPARTMENT", "", null, null));
		assertRefused(UserManagerErrorCode.NOT_EXIST_GROUP, () -> module.createGroup("nowhere", "孤组", null, null));
		assertRefused(UserManagerErrorCode.NOT_EXIST_GROUP, () -> module.getGroupByName("无此组"));
		// GROUP is built in and cannot be deleted, and an unknown id is reported as a missing
		// group.
		assertRefused(UserManagerErrorCode.CANNOT_DELETE_BUILTIN_GROUP, () -> module.deleteGroup("GROUP"));
		assertRefused(UserManagerErrorCode.NOT_EXIST_GROUP, () -> module.deleteGroup("nowhere"));
		// A group that holds a user, or a department that holds a sub-department, counts as
		// non-empty and cannot be deleted.
		module.createUser(id, "member", null, null, "pw", true);
		assertRefused(UserManagerErrorCode.CANNOT_DELETE_CONTAIN_OTHERS, () -> module.deleteGroup(id));
		String parent = module.createDepartment("DEPARTMENT", "上级部", null, null, "UP");
		module.createDepartment(parent, "下级部", null, null, "DOWN");
		assertRefused(UserManagerErrorCode.CANNOT_DELETE_CONTAIN_OTHERS, () -> module.deleteDepartment(parent));
	}

	@Test
	public void treePathAndMove() throws Exception {
		String a = module.createDepartment("DEPARTMENT", "总部", null, null, "HQ");
		String b = module.createDepartment(a, "分部", null, null, "BR");
		String c = module.createDepartment(b, "小组", null, null, "TEAM");
		// The path runs from the node up to the root, so for c it is c, b, a, DEPARTMENT.
		assertEquals(Arrays.asList(c, b, a, "DEPARTMENT"), ids(module.getPathOfDepartment(c, 0)));
		// Moving a under its own descendant c is refused. Moving c under its current parent b
		// returns false, and moving it under a returns true.
		assertRefused(UserManagerErrorCode.CATALOG_MOVE_ELEMENT_TO_CHILD, () -> module.moveDepartment(a, c));
		assertFalse(module.moveDepartment(c, b));
		assertTrue(module.moveDepartment(c, a));
		assertEquals(a, module.getParentGroup(c).getId());
		// After the move a has the children b and c in that order, and b has none.
		assertEquals(Arrays.asList(b, c), ids(module.getSubGroups(a)));
		assertTrue(ids(module.getSubGroups(b)).isEmpty());
	}

	@Test
	public void membersAndDefaultDepartments() throws Exception {
		String dep = module.createDepartment("DEPARTMENT", "人事部", null, null, "HR");
		String user = module.createUser("DEPARTMENT", "hr-user", null, null, "pw", true);
		module.assignUsersToGroup(dep, Arrays.asList(user));
		assertEquals(Arrays.asList("hr-user"), Arrays.asList(module.getUsersOfGroup(dep).get(0).getName()));
		// The list at index 1 of getSubGroupsAndUsers holds dep's single user, so its size plus
		// one is 2.
		assertEquals(2, ((List<?>) module.getSubGroupsAndUsers(dep).get(1)).size() + 1);
		// A built-in user such as SERVICE cannot be moved into another department or given
		// departments.
		assertRefused(UserManagerErrorCode.CANNOT_CHANGED_BUILTIN_USER_DEPARTMENT, () -> module.assignUsersToGroup(dep, Arrays.asList("SERVICE")));
		// A new user starts with no default departments; once dep is set, it becomes the default
		// under DEPARTMENT and the user's department.
		assertTrue(module.getDefaultDepartments(user).isEmpty());
		module.setDefaultDepartments(user, Arrays.asList(dep));
		assertEquals(Arrays.asList(dep), module.getDefaultDepartments(user));
		assertEquals(dep, module.getDefaultDepartment(user, "DEPARTMENT").getId());
		assertEquals(Arrays.asList(dep), ids(module.getDepartmentsOfUser(user)));
		module.assignDepartmentsToUser(user, Arrays.asList(dep));
		assertEquals(Arrays.asList(dep), ids(module.getAllDepartmentsOfUser(user)));
		assertRefused(UserManagerErrorCode.CANNOT_CHANGED_BUILTIN_USER_GROUP, () -> module.assignDepartmentsToUser("SERVICE", Arrays.asList(dep)));
	}

	@Test
	public void grantableDepartmentsOfAGroupAdministrator() throws Exception {
		String top = module.createDepartment("DEPARTMENT", "销售部", null, null, "SALES");
		String sub = module.createDepartment(top, "华东区", null, null, "EAST");
		module.createDepartment("DEPARTMENT", "采购部", null, null, "BUY");
		String boss = module.createUser(top, "sales-boss", null, null, "pw", true);
		module.assignRolesToUser(boss, Arrays.asList("GROUPADMINS"));
		String clerk = module.createUser(sub, "sales-clerk", null, null, "pw", true);
		// While admin is still logged in, GROUP is the only root grantable group.
		assertEquals(Arrays.asList("GROUP"), ids(module.getRootGrantableGroupsOfCurrentUser()));
		module.logout();
		assertTrue(module.login("sales-boss", "pw"));
		// As sales-boss, a GROUPADMINS member inside 销售部, only that department and its child are
		// grantable, and 采购部 is outside.
		assertEquals(Arrays.asList(clerk), ids(module.getGrantableUsersOfDepartment(sub)));
		assertEquals(Arrays.asList(top, sub), ids(module.getGrantableDepartmentsOfCurrentUser()));
		assertEquals(Arrays.asList(top), ids(module.getRootGrantableDepartmentsOfCurrentUser()));
		assertTrue(module.isGroupAccessibleOfCurUser(sub));
		// The searches stay within the grantable departments, so 部 matches only 销售部 and 区 only
		// 华东区.
		assertEquals(1, module.searchDepartmentsInCurUser("部", 0, 10).size());
		assertEquals(1, module.getMatchDepartmentsNumberInCurUser("区"));
		// Creating a department directly under DEPARTMENT is outside the boss's reach and is
		// refused.
		assertRefused(UserManagerErrorCode.NO_PERMISSION, () -> module.createDepartment("DEPARTMENT", "越权部", null, null, "NO"));
	}

	@Test
	public void searchFindsDepartmentsByNameAliasOrCode() {
		String id = module.createDepartment("DEPARTMENT", "法务部", "法律", null, "LAW");
		// A search matches either the name or the code, and the count also matches the alias 法律.
		assertEquals(Arrays.asList(id), ids(module.searchAllDepartments("法务")));
		assertEquals(Arrays.asList(id), ids(module.searchAllDepartments("LAW")));
		assertEquals(1, module.getMatchDepartmentsNumber("法律"));
		assertEquals(1, module.searchDepartments("法", 0, 1).size());
		module.createGroup("DEPARTMENT", "法务兴趣组", null, null);
		// A plain group with a matching name is not counted by department searches.
		assertEquals(1, module.searchAllDepartments("法务").size());
	}

	@Test
	public void aGroupWithNoHierarchyNodeHasNoSubgroups() throws Exception {
		// The group row is inserted around the module, so it has no hierarchy node; asking for its
		// subgroups must give an empty list, not an error.
		try (Connection conn = DriverManager.getConnection(dao().getUrl(), dao().getUser(), dao().getPassword())) {
			PreparedStatement prep = conn.prepareStatement("insert into t_group (c_groupid, c_groupname) values (?, ?)");
			prep.setString(1, "LOOSE");
			prep.setString(2, "散组");
			prep.executeUpdate();
		}
		assertTrue(module.getSubGroups("LOOSE").isEmpty());
	}
}
