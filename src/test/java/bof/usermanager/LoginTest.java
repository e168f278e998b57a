/*
 * Drives the user module through sign-in, sign-out, account details and password change, on a
 * database the class setup prepares with one enabled user that holds a role. The module is shared
 * by every test, so each test starts by logging out or signing in as admin instead of relying on
 * the session the previous test left. Log checks read the latest entry, where index 0 holds the
 * user name, index 2 the action label and index 3 the client address.
 */
package bof.usermanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import bof.state.IStateModule;
import bof.state.StateModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class LoginTest extends HostedTest {
	private static String userId;

	@BeforeClass
	public static void setUp() throws Exception {
		start("framework.xml");
		loginAdmin();
		// The user gets a role as well as the enabled flag, because login refuses an account with
		// no role, as the next test shows; the GROUPADMINS grant is what lets later tests sign in
		// as this user.
		userId = module.createUser("DEPARTMENT", "wang", "王五", "tester", "wang-pw", true);
		module.assignRolesToUser(userId, Arrays.asList("GROUPADMINS"));
	}

	@Test
	public void loginChecksTheDatabasePassword() {
		module.logout();
		// A wrong password and an unknown name both come back false rather than throwing, and
		// neither leaves a session behind, as the isLogged check confirms.
		assertFalse(module.login("wang", "wrong"));
		assertFalse(module.login("nobody", "wang-pw"));
		assertFalse(module.isLogged());
		assertTrue(module.login("wang", "wang-pw"));
		assertTrue(module.isLogged());
		assertEquals(userId, module.getCurrentUser().getId());
		// No system was named at login, so the session is expected on DEFAULT_SYS; loginFor below
		// is the way to choose another.
		assertEquals("DEFAULT_SYS", module.getSystemId());
		assertEquals("登录", lastLog()[2]);
		assertEquals("127.0.0.1", lastLog()[3]);
		assertEquals("wang", lastLog()[0]);
	}

	@Test
	public void disabledUsersAndUsersWithoutRolesAreRefused() throws Exception {
		loginAdmin();
		// This user is disabled but holds a role, so the enabled flag is the only reason left for
		// refusal; the next user is the mirror case, enabled but with no role.
		String disabled = module.createUser("DEPARTMENT", "zhao", "赵六", null, "zhao-pw", false);
		module.assignRolesToUser(disabled, Arrays.asList("GROUPADMINS"));
		module.createUser("DEPARTMENT", "qian", "钱七", null, "qian-pw", true);
		module.logout();
		// Unlike a bad password, these refusals throw with a specific error code instead of
		// returning false.
		assertRefused(UserManagerErrorCode.USER_IS_NOT_ENABLED, () -> module.login("zhao", "zhao-pw"));
		assertRefused(UserManagerErrorCode.NO_ROLE_GRANT, () -> module.login("qian", "qian-pw"));
		assertFalse(module.isLogged());
	}

	@Test
	public void eachSessionKeepsItsOwnPassword() {
		module.logout();
		IStateModule first = module.getStateModule();
		assertTrue(module.login("wang", "wang-pw"));
		// A second state module over the same servlet context acts as another session, and the
		// admin login there must not overwrite the password kept by the first.
		module.setStateModule(new StateModule(first.getSession().getServletContext()));
		try {
			loginAdmin();
			assertEquals("admin", module.getCurrentUserPassword());
		} finally {
			// Restored in finally, so a failed assertion cannot leave later tests running on the
			// second session.
			module.setStateModule(first);
		}
		assertEquals("wang-pw", module.getCurrentUserPassword());
		module.logout();
		assertNull(module.getCurrentUserPassword());
	}

	@Test
	public void loginFromDBTakesTheStoredDigest() {
		module.logout();
		// getPassword gives the stored form of the password, and loginFromDB compares against that
		// form directly: the plain password fails while the stored value succeeds.
		String digest = module.getPassword("wang");
		assertFalse(module.loginFromDB("wang", "wang-pw"));
		assertTrue(module.loginFromDB("wang", digest));
		assertEquals("wang", module.getCurrentUser().getName());
		assertEquals("wang", module.getUserByNameAndPassword("wang", digest).getName());
		// The lookup by name and password follows the same rule, so only the stored value finds
		// the user.
		assertNull(module.getUserByNameAndPassword("wang", "wang-pw"));
	}

	@Test
	public void loginForSetsTheSystem() {
		module.logout();
		assertTrue(module.loginFor("admin", "admin", "OTHER_SYS"));
		// loginFor records the system passed in, where login would have left DEFAULT_SYS.
		assertEquals("OTHER_SYS", module.getSystemId());
	}

	@Test
	public void onlyAnAdministratorSwitchesUser() {
		loginAdmin();
		assertFalse(module.switchUser("nobody"));
		assertTrue(module.switchUser("wang"));
		assertEquals("wang", module.getCurrentUser().getName());
		// Once the session belongs to the non-admin user, switching back to admin is refused and
		// the current user stays the same.
		assertFalse(module.switchUser("admin"));
		assertEquals("wang", module.getCurrentUser().getName());
	}

	@Test
	public void logoutEndsTheSession() {
		loginAdmin();
		// Read before logout, because the log entry that logout writes is expected to carry this
		// session id at index 4.
		String sessionId = module.getStateModule().getSession().getId();
		assertTrue(module.logout());
		assertEquals("注销", lastLog()[2]);
		assertEquals(sessionId, lastLog()[4]);
		assertFalse(module.isLogged());
		// A second logout with nobody signed in returns false, and the account info becomes null.
		assertFalse(module.logout());
		assertNull(module.getMyAccountInfo());
	}

	@Test
	public void myAccountInfoListsGroupsRolesAndNoLicence() {
		loginAdmin();
		Map<?, ?> info = module.getMyAccountInfo();
		assertEquals("ADMIN", info.get("userId"));
		assertEquals("admin", info.get("userName"));
		assertEquals(Collections.emptyList(), info.get("licenses"));
		List<?> departments = (List<?>) info.get("departmentsToUser");
		assertEquals(1, departments.size());
		assertEquals("DEPARTMENT", ((Group) departments.get(0)).getId());
		// The first entry of allRolesOfUser has no group and carries ADMINS, while the department
		// list holds the single DEPARTMENT membership.
		IRolesOfGroup own = (IRolesOfGroup) ((List<?>) info.get("allRolesOfUser")).get(0);
		assertNull(own.getGroup());
		assertEquals("ADMINS", own.getRolesList().get(0).getRoleId());
		assertNotNull(info.get("allFunctionsOfCurrentUser"));
	}

	@Test
	public void changePasswordNeedsTheOldOne() throws Exception {
		module.logout();
		assertTrue(module.login("wang", "wang-pw"));
		assertRefused(UserManagerErrorCode.OLD_WRONG_PASSWORD, () -> module.changePassword("wrong", "new-pw"));
		// The successful change returns nothing to check, so it is proven by its log entry and by
		// signing in again with the new password.
		module.changePassword("wang-pw", "new-pw");
		assertEquals("更改个人密码", lastLog()[2]);
		module.logout();
		assertFalse(module.login("wang", "wang-pw"));
		assertTrue(module.login("wang", "new-pw"));
		// Puts the original password back, since other tests in this class sign in with it and
		// their order is not fixed.
		module.changePassword("new-pw", "wang-pw");
	}
}
