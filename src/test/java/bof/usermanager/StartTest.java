package bof.usermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest extends HostedTest {

	@BeforeClass
	public static void setUp() throws Exception {
		start("framework.xml");
	}

	@Test
	public void upgradeTasksBuildAnEmptyDatabaseOnce() throws Exception {
		assertEquals(0, dao().upgrade("bof.usermanager.upgrade"));
		assertEquals("admin", module.getUserById("ADMIN").getName());
		assertTrue(module.getUserById("ADMIN").isEnabled());
		assertEquals("DEPARTMENT", module.getHierarchyById("DEPARTMENT").getName());
		assertEquals("GROUP", module.getRootGroup().getId());
		assertEquals("DEPARTMENT", module.getRootDepartments().get(0).getId());
		assertNull(module.getUserById("nobody"));
	}

	@Test
	public void builtInRowsAreInPlace() {
		loginAdmin();
		assertEquals("Admins", module.getRoleById("ADMINS").getName());
		assertEquals("GroupAdmins", module.getRoleById("GROUPADMINS").getName());
		assertTrue(module.isAdmin("ADMIN"));
		assertEquals("service", module.getUserById("SERVICE").getName());
		assertEquals("scheduleadmin", module.getUserById("SCHEDULEADMIN").getName());
		assertEquals("DEPARTMENT", module.getCurrentHierarchyId());
	}
}
