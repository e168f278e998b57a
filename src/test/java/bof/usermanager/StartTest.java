/*
 * Checks the state that start leaves in the database: built-in users, roles, hierarchy and groups,
 * shipped settings and error texts, and that closing the data layer writes pending changes out.
 * The database is prepared once for the class.
 */
package bof.usermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest extends HostedTest {

	@BeforeClass
	public static void setUp() throws Exception {
		start("framework.xml");
	}

	@Test
	public void upgradeTasksBuildAnEmptyDatabaseOnce() throws Exception {
		// start has already applied the upgrade tasks, so running the same package again is
		// expected to report 0.
		assertEquals(0, dao().upgrade("bof.usermanager.upgrade"));
		assertEquals("admin", module.getUserById("ADMIN").getName());
		assertTrue(module.getUserById("ADMIN").isEnabled());
		assertEquals("DEPARTMENT", module.getHierarchyById("DEPARTMENT").getName());
		// The root group and the root department are different entries: GROUP on top, DEPARTMENT
		// as the first root department.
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

	@Test
	public void settingsAndMessagesAreShipped() {
		loginAdmin();
		assertTrue(module.getFunctionConfig());
		assertTrue(module.getMyPasswordModifyConfig());
		assertTrue(module.checkVersion("0.0.23"));
		assertFalse(module.checkVersion("0.0.22"));
		assertEquals("没有权限", UserManagerErrorCode.NO_PERMISSION.toString());
		// Each error code must have its own message text instead of falling back to its constant
		// name.
		for (UserManagerErrorCode code : UserManagerErrorCode.values())
			assertNotEquals(code.name(), code.toString());
	}

	@Test
	public void closingCommitsWhatTheSessionHolds() throws Exception {
		loginAdmin();
		module.createHierarchy("CLOSING", "关闭", null);
		// The new hierarchy is not committed by the test itself; close has to write it out.
		dao().close();
		// A separate JDBC connection built from the data layer's own settings sees only what
		// reached the database.
		try (Connection conn = DriverManager.getConnection(dao().getUrl(), dao().getUser(), dao().getPassword())) {
			ResultSet rs = conn.createStatement().executeQuery(
					"select count(*) from t_group_user where c_userid = 'ADMIN' and c_isdefault = '1'");
			rs.next();
			// Two default memberships for ADMIN are expected once the new hierarchy has been
			// written.
			assertEquals(2, rs.getInt(1));
		}
	}
}
