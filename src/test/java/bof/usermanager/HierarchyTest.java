/*
 * Tests hierarchies, which are extra department trees beside the built-in DEPARTMENT tree. One
 * test creates a hierarchy, makes it current, places a department under its root node, and checks
 * that the hierarchy cannot be deleted while it holds that department. The other test checks the
 * rules on names, aliases, built-ins and admin rights.
 */
package bof.usermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class HierarchyTest extends HostedTest {

	@BeforeClass
	public static void setUp() throws Exception {
		start("framework.xml");
	}

	@Before
	public void asAdmin() {
		loginAdmin();
	}

	@Test
	public void createUseAndDeleteAHierarchy() throws Exception {
		String id = module.createHierarchy("REGION", "地区", "按地区");
		assertEquals(Arrays.asList("DEPARTMENT", "REGION"), names(module.getAllHierarchy()));
		Hierarchy hierarchy = module.getHierarchyById(id);
		// Creating a hierarchy also creates a root group for it and adds that group to ADMIN's
		// default departments.
		String root = hierarchy.getRootNode().getGroup().getId();
		assertTrue(module.getDefaultDepartments("ADMIN").contains(root));

		module.updateHierarchy(id, "区域", "new desc");
		assertEquals("区域", module.getHierarchyById(id).getAlias());

		// While REGION is current, a department created with the root as parent goes into REGION.
		module.setCurrentHierarchyId("REGION");
		assertEquals("REGION", module.getCurrentHierarchyId());
		String north = module.createDepartment(root, "华北", null, null, "NORTH");
		assertEquals(Arrays.asList(north), Arrays.asList(module.getSubDepartments(root).get(0).getId()));
		assertEquals(root, module.getParentDepartment(north).getId());
		// REGION cannot be deleted while 华北 is in it. Once that department is gone and DEPARTMENT
		// is current again, the delete succeeds and removes the root group too.
		assertRefused(UserManagerErrorCode.CANNOT_DELETE_NONEMPTY_HIERARCHY, () -> module.deleteHierarchy(id));
		module.deleteDepartment(north);

		module.setCurrentHierarchyId("DEPARTMENT");
		module.deleteHierarchy(id);
		assertNull(module.getHierarchyById(id));
		assertNull(module.getGroupById(root));
		assertEquals(Arrays.asList("DEPARTMENT"), names(module.getAllHierarchy()));
	}

	@Test
	public void hierarchyChangesAreChecked() throws Exception {
		// An empty name is refused, and GROUP and DEPARTMENT both count as names already taken.
		assertRefused(UserManagerErrorCode.Hierarchy_NAME_IS_NULL, () -> module.createHierarchy("", "空", null));
		assertRefused(UserManagerErrorCode.Hierarchy_NAME_EXIST, () -> module.createHierarchy("GROUP", "组", null));
		assertRefused(UserManagerErrorCode.Hierarchy_NAME_EXIST, () -> module.createHierarchy("DEPARTMENT", "部门", null));
		assertRefused(UserManagerErrorCode.Hierarchy_IS_NOT_EXIST, () -> module.deleteHierarchy("nowhere"));
		assertRefused(UserManagerErrorCode.CANNOT_DELETE_BUILTIN_HIERARCHY, () -> module.deleteHierarchy("DEPARTMENT"));
		String id = module.createHierarchy("PRODUCT", "产品", null);
		assertRefused(UserManagerErrorCode.Hierarchy_ALIAS_EXIST, () -> module.createHierarchy("PRODUCT2", "产品", null));
		// The alias of the built-in hierarchy, 默认组织结构, also counts as taken when updating.
		assertRefused(UserManagerErrorCode.Hierarchy_ALIAS_EXIST, () -> module.updateHierarchy(id, "默认组织结构", null));
		String user = module.createUser("DEPARTMENT", "plain", null, null, "pw", true);
		// A group administrator does not count as an admin for hierarchy changes.
		module.assignRolesToUser(user, Arrays.asList("GROUPADMINS"));
		module.logout();
		module.login("plain", "pw");
		assertRefused(UserManagerErrorCode.USER_IS_NOT_ADMIN, () -> module.createHierarchy("OTHER", "其他", null));
		assertRefused(UserManagerErrorCode.USER_IS_NOT_ADMIN, () -> module.deleteHierarchy(id));
	}
}
